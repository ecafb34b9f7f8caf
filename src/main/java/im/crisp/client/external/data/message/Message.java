/*
 * Shows a chat message to the app as an immutable value: its content, a numeric fingerprint, the
 * sender, where it came from, when it was sent, whether it was read, and the sender's user id and
 * nickname. Origin acts as an open set of values. The two known origins are shared constants, and
 * any other string becomes a new Origin that still equals any other Origin with the same text.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.data.message.content.Content;

import java.util.Date;

/**
 * A chat message as the public API shows it, given to {@code EventsCallback.onMessageSent} and
 * {@code onMessageReceived}.
 */
public final class Message {

    /**
     * Only two senders are told apart, the user and an operator; isMe is a separate flag that the
     * caller sets.
     */
    public enum From {
        USER,
        OPERATOR
    }

    /**
     * Where the message comes from: "chat", "email", or a plugin URN. {@link #fromString} and
     * {@link #getValue} are inverse.
     */
    public static final class Origin {
        public static final Origin CHAT = new Origin("chat");
        public static final Origin EMAIL = new Origin("email");

        private final String value;

        private Origin(String value) {
            this.value = value;
        }

        /**
         * Returns the shared CHAT or EMAIL object for exactly "chat" or "email", and a new Origin
         * for any other text. Only those two can be compared by identity; equals compares the text
         * and works for every Origin.
         */
        public static Origin fromString(String value) {
            return CHAT.value.equals(value) ? CHAT : EMAIL.value.equals(value) ? EMAIL : new Origin(value);
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode both depend on the text alone, so Origin.fromString("email")
            // equals EMAIL and has the same hash.
            return obj instanceof Origin && value.equals(((Origin) obj).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    private final Content content;
    /**
     * The numeric identity of the message; the SDK looks up its cached messages by this same kind
     * of number.
     */
    private final long fingerprint;
    private final From from;
    private final boolean isMe;
    private final Origin origin;
    private final Date timestamp;
    private final boolean read;
    private final String userId;
    private final String nickname;

    public Message(@Nullable Content content, long fingerprint, @NonNull From from, boolean isMe,
                   @NonNull Origin origin, @NonNull Date timestamp, boolean read,
                   @Nullable String userId, @Nullable String nickname) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.timestamp = timestamp;
        this.read = read;
        this.userId = userId;
        this.nickname = nickname;
    }

    @Nullable
    public Content getContent() {
        return content;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public From getFrom() {
        return from;
    }

    public boolean isMe() {
        return isMe;
    }

    @NonNull
    public Origin getOrigin() {
        return origin;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the fingerprint, the sender and the content; the other fields are left out.
        return "Message{fingerprint=" + fingerprint + ", from=" + from + ", content=" + content + "}";
    }
}
