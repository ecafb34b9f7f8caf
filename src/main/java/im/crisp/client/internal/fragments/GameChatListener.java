/*
 * Re-applies a GameFragment's theme, using the fragment's context, on each settings event, and
 * only while the fragment is active, so requireContext() has a context to return.
 */
package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Re-themes the game's stop button when new settings arrive.
 */
final class GameChatListener implements ChatController.ChatEventListener {
    private final GameFragment fragment;

    GameChatListener(@NonNull GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSettings(@NonNull SettingsEvent settings) {
        if (FragmentUtils.isActive(fragment)) fragment.applyTheme(fragment.requireContext());
    }
}
