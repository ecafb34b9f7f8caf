/*
 * Holds one conversation message: Gson-named wire fields plus transient display flags, with
 * factories for new messages and a mapping to the public Message type. Both factories derive the
 * wire type from the content's class through ContentType.TYPE_TO_CLASS and return null when that
 * class is not in the map. A visitor message gets a time-based fingerprint, while an operator-side
 * message takes the fingerprint it is given and names the website as its author. The transient
 * flags start false and are changed only through their setters. The one exception is
 * sendTimestamp, which starts as the creation timestamp.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.attachment.MessageAttachment;
import im.crisp.client.internal.picker.MessageContent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.AudioItem;
import im.crisp.client.internal.picker.GifItem;
import im.crisp.client.internal.picker.InputMessage;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.picker.TargetsItem;
import im.crisp.client.internal.picker.TextContent;
import im.crisp.client.internal.z.SdkUtils;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A message of the conversation. The wire fields are read by ChatMessageAdapter; the transient
 * ones are local display state, persisted only through GsonProvider.getGsonWithTransient().
 */
public final class ChatMessage {

    /**
     * Captures the full generic type, which a plain class literal loses through erasure, so Gson
     * can build a List of MessageAttachment rather than a list of untyped maps.
     */
    public static final Type PREVIEW_LIST_TYPE = new TypeToken<List<MessageAttachment>>() {}.getType();

    /**
     * SerializedName maps the lowercase wire strings "user" and "operator" to these constants in
     * both directions.
     */
    public enum Sender {
        @SerializedName("user") USER,
        @SerializedName("operator") OPERATOR
    }

    public enum ContentType {
        @SerializedName("text") TEXT,
        @SerializedName("file") FILE,
        @SerializedName("animation") ANIMATION,
        @SerializedName("audio") AUDIO,
        @SerializedName("picker") PICKER,
        @SerializedName("field") FIELD,
        @SerializedName("carousel") CAROUSEL;

        /**
         * Each of the seven constants has exactly one content class, and each class appears once,
         * so lookups work from type to class and from class to type.
         */
        public static final Map<ContentType, Class<? extends MessageContent>> TYPE_TO_CLASS;

        static {
            // This static block runs after the enum constants exist, so it can refer to them.
            // EnumMap iterates in declaration order, which is the order fromContent scans.
            Map<ContentType, Class<? extends MessageContent>> map = new EnumMap<>(ContentType.class);
            map.put(TEXT, TextContent.class);
            map.put(PICKER, Picker.class);
            map.put(FILE, AttachmentMessageParams.class);
            map.put(ANIMATION, GifItem.class);
            map.put(AUDIO, AudioItem.class);
            map.put(FIELD, InputMessage.class);
            map.put(CAROUSEL, TargetsItem.class);
            // Wrapped unmodifiable so no caller can change the mapping both factories depend on.
            TYPE_TO_CLASS = Collections.unmodifiableMap(map);
        }

        @Nullable
        static ContentType fromContent(@NonNull MessageContent content) {
            // Compares classes by identity, so only the exact registered class matches. A subclass
            // of TextContent, for example, finds nothing and yields null.
            for (Map.Entry<ContentType, Class<? extends MessageContent>> entry : TYPE_TO_CLASS.entrySet()) {
                if (entry.getValue() == content.getClass()) return entry.getKey();
            }
            return null;
        }
    }

    /**
     * Where the message comes from: "chat", "email", or another value such as a plugin URN.
     */
    public static final class Origin {
        /**
         * The two origins the SDK builds itself. Any other string, such as a plugin URN, goes
         * through the String constructor.
         */
        public enum Kind {
            CHAT("chat"),
            EMAIL("email");

            private final String value;

            Kind(String value) {
                this.value = value;
            }
        }

        /**
         * The raw origin string; equals and hashCode depend on it alone.
         */
        private final String value;

        public Origin(@NonNull String value) {
            this.value = value;
        }

        public Origin(@NonNull Kind kind) {
            this(kind.value);
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality by string only, so new Origin(Kind.CHAT) equals new Origin("chat").
            return obj instanceof Origin && value.equals(((Origin) obj).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /**
     * Not final because setContent may replace the content after the message is built.
     */
    @SerializedName("content")
    private MessageContent content;
    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("from")
    private final Sender from;
    @SerializedName("is_me")
    private final boolean isMe;
    @SerializedName("origin")
    private final Origin origin;
    @SerializedName("preview")
    private final List<MessageAttachment> preview;
    @SerializedName("timestamp")
    private final Date timestamp;
    @SerializedName("type")
    private final ContentType type;
    @SerializedName("read")
    private boolean read;
    @SerializedName("user")
    private final MessageUser user;
    @SerializedName("removed")
    private boolean removed;
    @SerializedName("automated")
    private final boolean automated;

    /**
     * Java's transient keyword makes a default Gson skip these fields; the SerializedName keys
     * apply only when a Gson that includes transient fields writes them.
     */
    @SerializedName("sendTimestamp")
    private transient Date sendTimestamp;
    @SerializedName("delivering")
    private transient boolean delivering;
    @SerializedName("deliveryFailed")
    private transient boolean deliveryFailed;
    @SerializedName("isFirstMessageStreak")
    private transient boolean firstMessageStreak;
    @SerializedName("isLastMessageStreak")
    private transient boolean lastMessageStreak;
    @SerializedName("displayReadMark")
    private transient boolean displayReadMark;

    public ChatMessage(MessageContent content, long fingerprint, Sender from, boolean isMe, Origin origin,
                       List<MessageAttachment> preview, Date timestamp, ContentType type, boolean read,
                       MessageUser user, boolean removed, boolean automated) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
        this.removed = removed;
        this.automated = automated;
        // Starts as the very same Date object as timestamp until setSendTimestamp replaces it.
        this.sendTimestamp = timestamp;
    }

    /**
     * A new message of the visitor with the given content, or null for a content kind that has no
     * wire type.
     */
    @Nullable
    public static ChatMessage create(@NonNull MessageContent content) {
        // A content object whose exact class is unmapped yields no message rather than one with a
        // null type.
        ContentType type = ContentType.fromContent(content);
        if (type == null) return null;
        Date now = new Date();
        // The same Date feeds both the time-based id and the timestamp, so they agree. The message
        // is the visitor's own (isMe true), unread, with no preview or user.
        return new ChatMessage(content, SdkUtils.createTimeBasedId(now), Sender.USER, true,
                new Origin(Origin.Kind.CHAT), null, now, type, false, null, false, false);
    }

    /**
     * A message shown in the chat as coming from the website (operator side), such as a message
     * built by the app with Crisp.showMessage, or one the SDK adds under a reserved id. The website
     * is its author, so its row has an id to build the avatar from.
     */
    @Nullable
    public static ChatMessage createFromOperator(@NonNull MessageContent content, long fingerprint, @NonNull String websiteId) {
        ContentType type = ContentType.fromContent(content);
        if (type == null) return null;
        // Uses the current time as the timestamp. isMe is false, and the author is a WEBSITE-type
        // user whose id is the website id.
        return new ChatMessage(content, fingerprint, Sender.OPERATOR, false,
                new Origin(Origin.Kind.CHAT), null, new Date(), type, false,
                new MessageUser(websiteId, null, MessageUser.UserType.WEBSITE, null), false, false);
    }

    /**
     * The fingerprint doubles as the message id.
     */
    public long getId() {
        return fingerprint;
    }

    public MessageContent getContent() {
        return content;
    }

    /**
     * Replacing the content does not update type, so the new content should be of the same kind.
     */
    public void setContent(MessageContent content) {
        this.content = content;
    }

    public Sender getFrom() {
        return from;
    }

    public boolean isMe() {
        return isMe;
    }

    public Origin getOrigin() {
        return origin;
    }

    @Nullable
    public List<MessageAttachment> getPreview() {
        return preview;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ContentType getContentType() {
        return type;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Marks the message as read; this is a wire field, so it travels with the message when
     * serialized.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    @Nullable
    public MessageUser getUser() {
        return user;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isAutomated() {
        return automated;
    }

    public Date getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(Date sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public boolean isDelivering() {
        return delivering;
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    public boolean isDeliveryFailed() {
        return deliveryFailed;
    }

    public void setDeliveryFailed(boolean deliveryFailed) {
        this.deliveryFailed = deliveryFailed;
    }

    public boolean isFirstMessageStreak() {
        return firstMessageStreak;
    }

    public void setFirstMessageStreak(boolean firstMessageStreak) {
        this.firstMessageStreak = firstMessageStreak;
    }

    public boolean isLastMessageStreak() {
        return lastMessageStreak;
    }

    public void setLastMessageStreak(boolean lastMessageStreak) {
        this.lastMessageStreak = lastMessageStreak;
    }

    public boolean isDisplayReadMark() {
        return displayReadMark;
    }

    public void setDisplayReadMark(boolean displayReadMark) {
        this.displayReadMark = displayReadMark;
    }

    /**
     * The message as the public API shows it.
     */
    @NonNull
    public Message toExternal() {
        // A null content becomes null content, and any sender other than OPERATOR is reported as
        // USER. The origin string is passed to Message.Origin.fromString. The user id and nickname
        // are null when there is no author.
        return new Message(content != null ? content.toContent() : null, fingerprint,
                from == Sender.OPERATOR ? Message.From.OPERATOR : Message.From.USER, isMe,
                Message.Origin.fromString(origin.getValue()), timestamp, read,
                user != null ? user.getUserId() : null, user != null ? user.getNickname() : null);
    }

    /**
     * Whether the visitor wrote this message (else an operator or the website did).
     */
    public boolean isFromVisitor() {
        // A message with a null sender is not counted as the visitor's.
        return from == Sender.USER;
    }

    /**
     * One of the messages the SDK adds itself, under a reserved id.
     */
    public boolean isSpecial() {
        // Decided entirely by SdkUtils from this message; see isSpecialMessage for the reserved
        // ids.
        return SdkUtils.isSpecialMessage(this);
    }

    /**
     * The avatar of the author, if the message carries one.
     */
    @Nullable
    public URL getUrl() {
        // Null when the message has no author, otherwise whatever avatar the author holds.
        return user != null ? user.getAvatar() : null;
    }

    /**
     * The user id of the operator who wrote the message.
     */
    @Nullable
    public String getOperatorId() {
        // Returns the author's user id whatever their kind, so for a message from
        // createFromOperator this is the website id.
        return user != null ? user.getUserId() : null;
    }

    @Nullable
    public String getNickname() {
        // Null when the message has no author.
        return user != null ? user.getNickname() : null;
    }
}
