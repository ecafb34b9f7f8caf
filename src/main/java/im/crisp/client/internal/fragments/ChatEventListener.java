package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Refreshes the banners and the alert of a {@link ChatMainFragment} each time the chat comes back
 * to the foreground, since the session may have changed meanwhile (a session dead for long
 * enough, for example).
 */
final class ChatEventListener implements ActivityLifecycleTracker.EventListener {
    private final ChatMainFragment fragment;

    ChatEventListener(@NonNull ChatMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChatResumed() {
        if (FragmentUtils.isActive(fragment)) fragment.refreshBanners(fragment.requireContext());
    }
}
