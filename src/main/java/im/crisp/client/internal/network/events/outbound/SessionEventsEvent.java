/*
 * Outbound SESSION_PUSH_EVENTS event carrying a batch of session events. The constructor copies
 * the list, so later changes to the caller's list do not change what is sent; a null list throws.
 */
package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes events to the session timeline.
 */
public final class SessionEventsEvent extends Event {

    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEventsEvent(List<SessionEvent> events) {
        eventName = ChatEvents.ChatEvent.SESSION_PUSH_EVENTS.getValue();
        this.events = new ArrayList<>(events);
    }
}
