package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;
import im.crisp.client.internal.picker.MessageContent;

/**
 * Sends the new content of a message the visitor answered (a choice picked, a field filled).
 */
public final class MessageUpdateEvent extends Event {

    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("content")
    private final MessageContent content;

    public MessageUpdateEvent(long fingerprint, MessageContent content) {
        eventName = ChatEvents.ChatEvent.MESSAGE_UPDATE.getValue();
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
