package im.crisp.client.internal.event;

import im.crisp.client.internal.k.ChatEvents;

/**
 * Asks the chat service to purge the current session (its messages and data).
 */
public final class SessionPurgeEvent extends Event {

    public SessionPurgeEvent() {
        eventName = ChatEvents.ChatEvent.SESSION_PURGE.getValue();
    }
}
