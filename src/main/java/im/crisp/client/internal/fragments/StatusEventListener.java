package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Shows the state of the chat on a {@link ChatMainFragment}: the offline banner while the
 * connection is lost, the banners' texts once settings arrive, and the alert for the joined
 * session.
 */
final class StatusEventListener implements ChatController.ChatEventListener {
    private final ChatMainFragment fragment;

    StatusEventListener(@NonNull ChatMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionChanged(boolean connectedToChat) {
        if (FragmentUtils.isActive(fragment)) fragment.setOfflineBannerVisible(!connectedToChat);
    }

    @Override
    public void onSettings(@NonNull SettingsEvent settings) {
        if (!FragmentUtils.isActive(fragment)) return;
        fragment.bindBannerTexts(fragment.requireContext());
        fragment.refreshBanners(fragment.requireContext());
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent event) {
        if (FragmentUtils.isActive(fragment)) fragment.refreshBanners(fragment.requireContext());
    }
}
