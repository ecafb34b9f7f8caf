/*
 * Outgoing message:send event built from a ChatMessage. The constructor sets the event name from
 * the enum and takes the message's id, content type, content, sender, origin and timestamp into
 * fields that Gson writes under their serialized names. The message's id is sent under the
 * fingerprint key.
 */
package im.crisp.client.internal.message;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;
import im.crisp.client.internal.picker.MessageContent;

import java.util.Date;

/**
 * A message sent to the chat service. TEXT content is written as a bare string
 * (MessageContentAdapter).
 */
public final class MessageEvent extends Event {

    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("type")
    private final ChatMessage.ContentType type;
    @SerializedName("content")
    private final MessageContent content;
    @SerializedName("from")
    private final ChatMessage.Sender from;
    @SerializedName("origin")
    private final ChatMessage.Origin origin;
    @SerializedName("timestamp")
    private final Date timestamp;

    public MessageEvent(@NonNull ChatMessage message) {
        // eventName comes from Event; taking it from the enum keeps the name used on the wire in
        // one place.
        eventName = ChatEvents.ChatEvent.MESSAGE_SEND.getValue();
        fingerprint = message.getId();
        type = message.getContentType();
        content = message.getContent();
        from = message.getFrom();
        origin = message.getOrigin();
        timestamp = message.getTimestamp();
    }

    public ChatMessage.ContentType getType() {
        return type;
    }

    public MessageContent getContent() {
        return content;
    }
}
