/*
 * Adapts the chat controller's event interface to the web view fragment, and of all the callbacks
 * it receives only the settings event does anything. That event posts a task through ThreadUtils,
 * and the task asks the fragment to recolour its progress indicator from the current theme color
 * if the fragment is still attached. The fragment adds this listener in onResume and removes it in
 * onPause, so callbacks reach it only between those two calls.
 */
package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.events.AckEvent;
import im.crisp.client.internal.events.GifsSearchEvent;
import im.crisp.client.internal.events.NoticeEvent;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.GifItem;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * Re-applies the theme of the web view fragment when new settings arrive.
 */
class ChatWebViewEventListener implements ChatController.ChatEventListener {
    /**
     * The fragment whose indicator gets recoloured. It is held for the listener's whole life, so
     * the listener has to be removed from the controller once updates are no longer wanted, which
     * the fragment's onPause does.
     */
    final ChatWebViewFragment fragment;

    public ChatWebViewEventListener(@NonNull ChatWebViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * This runs after the posted hop rather than inside the settings callback, so attachment is
     * checked at the moment of recolouring. requireContext throws IllegalStateException on a
     * detached fragment, and the fragment can detach between posting and running.
     */
    private void reapplyTheme() {
        if (FragmentUtils.isAttached(this.fragment)) {
            this.fragment.applyIndicatorColor(this.fragment.requireContext());
        }
    }

    /**
     * This and every other callback except onSettings have empty bodies, so session, message,
     * typing, connection and error events leave the web view untouched.
     */
    @Override
    public void onChatOpened() {

    }

    @Override
    public void onChatClosed() {

    }

    @Override
    public void onSessionLoaded() {

    }

    @Override
    public void onSessionCleared() {

    }

    @Override
    public void onHistoryLoaded() {

    }

    @Override
    public void onHistoryCleared() {

    }

    @Override
    public void onOperatorTyping() {

    }

    @Override
    public void onAttachmentMessageParams(@NonNull AttachmentMessageParams params) {

    }

    @Override
    public void onMessageSent(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onMessageUpdated(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onMessageRemoved(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onMessageFailed(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onMessageRead(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onMessageDelivered(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onGifItem(@NonNull GifItem gif) {

    }

    @Override
    public void onChannelItems(@NonNull List<ChannelItem> chatChannels) {

    }

    @Override
    public void onMessageReceived(@NonNull ChatMessage chatMessage) {

    }

    @Override
    public void onFocusChanged(boolean focused) {

    }

    @Override
    public void onChannelType(@NonNull ChannelType channelType) {

    }

    @Override
    public void onSmiley(@NonNull Smiley smiley) {

    }

    @Override
    public void onAck(@NonNull AckEvent ack) {

    }

    @Override
    public void onArticle(@NonNull StateEvent.Article article) {

    }

    @Override
    public void onState(@NonNull StateEvent state) {

    }

    @Override
    public void onGifsSearch(@NonNull GifsSearchEvent gifsSearchEvent) {

    }

    @Override
    public void onNotice(@NonNull NoticeEvent notice) {

    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent event) {

    }

    @Override
    public void onContextChanged(@NonNull String contextUrl, @NonNull String contextTitle) {

    }

    @Override
    public void onMessageTimestamps(@NonNull List<Long> messageTimestamps) {

    }

    @Override
    public void onConnectionChanged(boolean connectedToChat) {

    }

    /**
     * New settings may change the theme color. The recolour is deferred with ThreadUtils.post
     * instead of running on the calling thread, and reapplyTheme reads the theme again when it
     * runs, so the latest color is the one applied.
     */
    @Override
    public void onSettings(@NonNull SettingsEvent settings) {
        ThreadUtils.post(this::reapplyTheme);
    }

    @Override
    public void onOperatorStoppedTyping() {

    }

    @Override
    public void onUnreadCleared() {

    }

    @Override
    public void onScrollToBottom() {

    }

    @Override
    public void onFeedbackShown() {

    }

    @Override
    public void onFeedbackHidden() {

    }

    @Override
    public void onWebViewClosed() {

    }

    @Override
    public void onError(@NonNull Throwable throwable) {

    }
}
