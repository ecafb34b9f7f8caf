package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Builds the article's URLs of a {@link HelpdeskDetailFragment} again once new settings arrive.
 */
final class HelpdeskDetailEventListener implements ChatController.ChatEventListener {
    private final HelpdeskDetailFragment fragment;

    HelpdeskDetailEventListener(@NonNull HelpdeskDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettings(@NonNull SettingsEvent settings) {
        if (FragmentUtils.isActive(fragment)) fragment.setArticle(fragment.article);
    }
}
