/*
 * Hands each article event to a HelpdeskDetailFragment so it shows that article; an event that
 * arrives while the fragment is not active is dropped, not kept for later.
 */
package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Shows on a {@link HelpdeskDetailFragment} the article the app asks to open.
 */
final class HelpdeskDetailEventListener implements ChatController.ChatEventListener {
    private final HelpdeskDetailFragment fragment;

    HelpdeskDetailEventListener(@NonNull HelpdeskDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onArticle(@NonNull StateEvent.Article article) {
        if (FragmentUtils.isActive(fragment)) fragment.setArticle(article);
    }
}
