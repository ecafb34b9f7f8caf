package im.crisp.client.internal.picker;

import im.crisp.client.external.data.message.content.Content;

/**
 * Base of every message content kind (see ChatMessage.ContentType.TYPE_TO_CLASS).
 */
public abstract class MessageContent {

    /**
     * The content as the public API shows it.
     */
    public abstract Content toContent();

    /**
     * Whether the content may be sent as it is.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Takes over the properties of another content of the same kind that the wire does not carry.
     */
    public void mergeFrom(MessageContent content) {}
}
