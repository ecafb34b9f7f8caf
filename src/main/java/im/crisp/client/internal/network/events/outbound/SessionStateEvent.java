package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

/**
 * Changes a setting of the session: the visitor's typing, the scroll position of the
 * conversation, the contact channel asked for, or the answer to the game and rating invitations.
 */
public final class SessionStateEvent extends Event {

    @SerializedName("key")
    private final String key;
    @SerializedName("value")
    private final Object value;

    public SessionStateEvent(String key, Object value) {
        eventName = ChatEvents.ChatEvent.SESSION_SET_STATE.getValue();
        this.key = key;
        this.value = value;
    }
}
