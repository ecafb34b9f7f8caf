package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the chat service which messages of the operators the visitor has seen.
 */
public final class MessageReadEvent extends Event {

    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public MessageReadEvent(List<Long> fingerprints) {
        eventName = ChatEvents.ChatEvent.MESSAGE_READ.getValue();
        this.fingerprints = new ArrayList<>(fingerprints);
    }
}
