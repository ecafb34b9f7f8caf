/*
 * Holds a plain text message. toContent maps it to the public TextContent, and isValid blocks
 * sending text that is blank.
 */
package im.crisp.client.internal.picker;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;

/**
 * Text content; on the wire it is a bare string (MessageContentAdapter, AbstractMessageAdapter).
 */
public final class TextContent extends MessageContent {

    @SerializedName("text")
    private final String text;

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @Override
    public Content toContent() {
        return new im.crisp.client.external.data.message.content.TextContent(text);
    }

    @Override
    public boolean isValid() {
        // Whitespace alone counts as empty: "  " is invalid, while " a " is valid.
        return !text.trim().isEmpty();
    }
}
