/*
 * Applies each helpdesk state event to a HelpdeskListFragment: it stops the search progress, gives
 * the articles to the list's adapter and shows either the list or the no-results text.
 */
package im.crisp.client.internal.fragments;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.util.FragmentUtils;

import java.util.Collections;
import java.util.List;

/**
 * Shows the articles a helpdesk search found on a {@link HelpdeskListFragment}.
 */
final class HelpdeskListEventListener implements ChatController.ChatEventListener {
    private final HelpdeskListFragment fragment;

    HelpdeskListEventListener(@NonNull HelpdeskListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onState(@NonNull StateEvent state) {
        // Before the adapter exists, or while the fragment is inactive, the state is ignored and
        // the progress keeps showing.
        if (!FragmentUtils.isActive(fragment) || fragment.adapter == null) return;
        // A null article list counts as empty, so the no-results text shows and the list hides.
        List<StateEvent.Article> articles = state.getArticles() != null ? state.getArticles() : Collections.emptyList();
        fragment.hideSearchProgress();
        fragment.adapter.setArticles(articles);
        fragment.noResultsText.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
        fragment.resultsList.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
