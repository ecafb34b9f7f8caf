/*
 * Wraps the text of a plain message, fixed at construction. When the app sends one, the chat
 * engine turns it into the SDK's own text content.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

/**
 * A text message content.
 */
public final class TextContent extends Content {

    private final String text;

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    @Override
    public String toString() {
        return "TextContent{text=" + text + "}";
    }
}
