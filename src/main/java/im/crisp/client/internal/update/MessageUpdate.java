package im.crisp.client.internal.update;

import androidx.annotation.NonNull;

import im.crisp.client.internal.picker.MessageContent;

/**
 * A {@code message:updated} payload: the new content of a message already shown.
 */
public final class MessageUpdate {

    private final long fingerprint;
    private final MessageContent content;

    public MessageUpdate(long fingerprint, @NonNull MessageContent content) {
        this.fingerprint = fingerprint;
        this.content = content;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }
}
