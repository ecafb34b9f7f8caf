/*
 * Turns one message JSON object into a T by reading the fields every message shares, choosing a
 * content class from the "type" field, parsing the content and handing everything to the
 * subclass's createMessage. Nested values (sender, origin, previews, timestamp, user, type) go
 * back through the Gson context, so they are parsed by whatever adapters that Gson has registered.
 * Malformed input never escapes as an exception. The listed runtime and parse exceptions are
 * caught, logged with logPrefix and the raw JSON, and the message is dropped by returning null.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.attachment.MessageAttachment;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.picker.MessageContent;
import im.crisp.client.internal.picker.TextContent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for parsing {@code JsonObject -> T}.
 *
 * @param <T> The output type.
 */
abstract class AbstractMessageAdapter<T> implements JsonDeserializer<T> {

    /**
     * Prepended to every error this adapter logs. If a subclass never assigns it, string
     * concatenation prints "null" as the prefix.
     */
    protected String logPrefix;

    public AbstractMessageAdapter() {}

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            JsonObject jsonObject = json.getAsJsonObject();
            Map<String, JsonElement> asMap = jsonObject.asMap();

            // Get fingerprint
            long fingerprint = jsonObject.getAsJsonPrimitive("fingerprint").getAsLong();

            // Get from
            ChatMessage.Sender from = context.deserialize(jsonObject.getAsJsonPrimitive("from"), ChatMessage.Sender.class);

            // Is Me
            boolean isMe = asMap.containsKey("is_me")
                    && jsonObject.getAsJsonPrimitive("is_me").getAsBoolean();

            // A missing or JSON-null "origin" falls back to an Origin of kind CHAT rather than
            // null, so createMessage always receives an origin.
            ChatMessage.Origin origin =
                    asMap.containsKey("origin")
                            && !jsonObject.get("origin").isJsonNull()
                    ? context.deserialize(
                            jsonObject.getAsJsonPrimitive("origin"),
                            ChatMessage.Origin.class)
                    : new ChatMessage.Origin(ChatMessage.Origin.Kind.CHAT);

            // Get preview attachments
            List<MessageAttachment> attachments = null;
            // Absent or null "preview" leaves attachments null, not an empty list. A non-array
            // value fails the cast below with a ClassCastException, which the outer catch turns
            // into a dropped message.
            if (asMap.containsKey("preview")
                    && !jsonObject.get("preview").isJsonNull()) {
                JsonArray jsonArray = (JsonArray) asMap.get("preview");
                attachments = context.deserialize(jsonArray, ChatMessage.PREVIEW_LIST_TYPE);
            }

            // Read
            boolean read =
                    asMap.containsKey("read")
                            && jsonObject.getAsJsonPrimitive("read").getAsBoolean();

            // Get timestamp
            Date timestamp = context.deserialize(jsonObject.getAsJsonPrimitive("timestamp"), Date.class);

            // Get user
            MessageUser user = context.deserialize((JsonObject) asMap.get("user"), MessageUser.class);

            // Get removed
            boolean removed =
                    asMap.containsKey("removed")
                            && jsonObject.getAsJsonPrimitive("removed").getAsBoolean();

            // Get automated
            boolean automated =
                    asMap.containsKey("automated")
                            && jsonObject.getAsJsonPrimitive("automated").getAsBoolean();

            // Get type
            ChatMessage.ContentType type = context.deserialize(jsonObject.getAsJsonPrimitive("type"), ChatMessage.ContentType.class);
            // Unknown content types are dropped here. A type string whose enum value has no entry
            // in TYPE_TO_CLASS gives a null class, which is logged, and the whole message returns
            // null.
            Class<? extends MessageContent> contentClass = ChatMessage.ContentType.TYPE_TO_CLASS.get(type);
            if (contentClass == null) {
                Crisp.log(
                        Logger.Level.ERROR,
                        "Crisp",
                        logPrefix
                                + ": type field - expected one of [text, file, animation, audio, picker, field, carousel] found "
                                + type
                                + ", ignoring...");
                return null;
            }

            JsonElement jsonContent = jsonObject.get("content");
            MessageContent content;
            // Text content is sent as a bare JSON string, while every other type is an object
            // parsed into its mapped class. A text message whose content is a number or an object
            // gets null content and is dropped without any log line.
            if (type == ChatMessage.ContentType.TEXT) {
                if (jsonContent.isJsonPrimitive()
                        && jsonContent.getAsJsonPrimitive().isString()) {
                    content = new TextContent(jsonContent.getAsString());
                } else {
                    content = null;
                }
            } else {
                // A non-object content here throws IllegalStateException, and a missing "content"
                // key gives a NullPointerException. Both are caught below.
                content = context.deserialize(jsonContent.getAsJsonObject(), contentClass);
            }

            // Null content yields a null message, so createMessage is only ever called with
            // non-null content.
            return content != null
                    ? createMessage(
                            content,
                            fingerprint,
                            from,
                            isMe,
                            origin,
                            attachments,
                            timestamp,
                            type,
                            read,
                            user,
                            removed,
                            automated)
                    : null;
        } catch (ClassCastException
                | IllegalArgumentException
                | IllegalStateException
                | NullPointerException
                | JsonParseException e) {
            // getLocalizedMessage can be null, for example on a bare NullPointerException, hence
            // the fallback text in the log.
            String err = e.getLocalizedMessage();
            Crisp.log(
                    Logger.Level.ERROR,
                    "Crisp",
                    logPrefix
                            + ": "
                            + json
                            + "\n"
                            + (err != null ? err : "Error while parsing message")
                            + " ignoring...");
        }
        return null;
    }

    /**
     * Subclass hook that builds the output from fields already parsed and validated by
     * deserialize. It is only reached when content is non-null.
     */
    public abstract T createMessage(
            MessageContent content,
            long fingerprint,
            ChatMessage.Sender from,
            boolean isMe,
            ChatMessage.Origin origin,
            List<MessageAttachment> attachments,
            Date timestamp,
            ChatMessage.ContentType type,
            boolean read,
            MessageUser user,
            boolean removed,
            boolean automated);
}
