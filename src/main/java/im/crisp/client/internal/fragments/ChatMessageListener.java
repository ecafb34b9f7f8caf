/*
 * Forwards chat controller callbacks to a MessagesFragment's adapter and scrolling. Each callback
 * first checks isReady and does nothing when the fragment is inactive or its adapter is null.
 * Events that arrive before the list exists or after it is gone are therefore dropped, not queued.
 * New messages and the typing indicator scroll to the bottom. Session, history, removal and read
 * events reload the whole list, while update, failure and delivery events patch only the one
 * message.
 */
package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Keeps the message list of a {@link MessagesFragment} in step with the conversation.
 */
final class ChatMessageListener implements ChatController.ChatEventListener {
    private final MessagesFragment fragment;

    ChatMessageListener(@NonNull MessagesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Every callback dereferences the adapter field directly, so a null adapter must stop the call
     * along with an inactive fragment.
     */
    private boolean isReady() {
        return fragment.adapter != null && FragmentUtils.isActive(fragment);
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent event) {
        if (!isReady()) return;
        // The list is reloaded before scrolling, so the scroll is computed against the joined
        // session's messages.
        fragment.adapter.reload();
        fragment.scrollOnSessionJoined(fragment.requireContext(), event);
    }

    @Override
    public void onSessionCleared() {
        if (isReady()) fragment.adapter.reload();
    }

    @Override
    public void onHistoryLoaded() {
        if (isReady()) fragment.adapter.reload();
    }

    @Override
    public void onHistoryCleared() {
        if (isReady()) fragment.adapter.reload();
    }

    @Override
    public void onMessageSent(@NonNull ChatMessage chatMessage) {
        if (!isReady()) return;
        fragment.adapter.addMessage(chatMessage);
        fragment.scrollToBottom();
    }

    @Override
    public void onMessageReceived(@NonNull ChatMessage chatMessage) {
        if (!isReady()) return;
        fragment.adapter.addMessage(chatMessage);
        fragment.scrollToBottom();
        // Only received messages go through handleMessageVisibility, and only after they are added
        // and scrolled to.
        fragment.handleMessageVisibility(chatMessage);
    }

    @Override
    public void onMessageUpdated(@NonNull ChatMessage chatMessage) {
        if (isReady()) fragment.adapter.updateMessage(chatMessage);
    }

    @Override
    public void onMessageRemoved(@NonNull ChatMessage chatMessage) {
        // A removal reloads the whole list rather than removing a single item from the adapter.
        if (isReady()) fragment.adapter.reload();
    }

    @Override
    public void onMessageFailed(@NonNull ChatMessage chatMessage) {
        if (isReady()) fragment.adapter.updateMessage(chatMessage);
    }

    @Override
    public void onMessageRead(@NonNull ChatMessage chatMessage) {
        // A read receipt reloads the whole list, whereas a delivery receipt below updates only
        // that message.
        if (isReady()) fragment.adapter.reload();
    }

    @Override
    public void onMessageDelivered(@NonNull ChatMessage chatMessage) {
        if (isReady()) fragment.adapter.updateMessage(chatMessage);
    }

    @Override
    public void onOperatorTyping() {
        if (!isReady()) return;
        // The indicator is turned on before scrolling, so the scroll to the bottom runs with it
        // already in the list.
        fragment.adapter.setOperatorTyping(true);
        fragment.scrollToBottom();
    }

    @Override
    public void onOperatorStoppedTyping() {
        if (isReady()) fragment.adapter.setOperatorTyping(false);
    }

    @Override
    public void onScrollToBottom() {
        if (isReady()) fragment.scrollToBottom();
    }

    @Override
    public void onChannelType(@NonNull ChannelType channelType) {
        if (isReady()) fragment.scrollToSpecialMessage(channelType);
    }
}
