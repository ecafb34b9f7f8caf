package im.crisp.client.external;

import im.crisp.client.external.data.message.Message;

import java.util.Map;

/**
 * Callbacks of the Crisp SDK, registered with {@link Crisp#addCallback(EventsCallback)}. Every
 * method has an empty default, so an implementation overrides only the ones it needs.
 */
public interface EventsCallback {

    default void onSessionLoaded(String sessionId) {}

    default void onChatOpened() {}

    default void onChatClosed() {}

    default void onMessageSent(Message message) {}

    default void onMessageReceived(Message message) {}

    default void onNotificationReceived(Map<String, String> data) {}
}
