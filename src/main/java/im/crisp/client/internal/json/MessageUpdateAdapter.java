/*
 * Parses a "message:updated" payload into a MessageUpdate, which holds a fingerprint and
 * replacement content. The payload carries no type, so the original message is looked up in
 * MessageCache by fingerprint and its content type decides how "content" is parsed. Text is read
 * as a bare string and other types through the Gson context. A missing cached message, an unmapped
 * type, non-string text or any caught parse exception yields null instead of an update.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.picker.MessageContent;
import im.crisp.client.internal.picker.TextContent;
import im.crisp.client.internal.update.MessageUpdate;

import java.lang.reflect.Type;

public final class MessageUpdateAdapter implements JsonDeserializer<MessageUpdate> {

    @Override
    public MessageUpdate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            JsonObject jsonObject = json.getAsJsonObject();
            // Store fingerprint for fetching original message type
            long fingerprint = jsonObject.getAsJsonPrimitive("fingerprint").getAsLong();

            // Fetch original message content type using fingerprint
            ChatMessage message = MessageCache.getInstance().getMessage(fingerprint);
            // The original message must already be in MessageCache. An update that arrives first,
            // or one for an evicted message, is logged and discarded.
            if (message == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "message:updated: message with fingerprint "
                        + fingerprint + " not found, ignoring...");
                return null;
            }
            ChatMessage.ContentType messageType = message.getContentType();

            // The cached message's type is used even if the update's content has a different
            // shape. A mismatch surfaces as a caught parse exception or a null result.
            Class<? extends MessageContent> contentClass = ChatMessage.ContentType.TYPE_TO_CLASS.get(messageType);
            if (contentClass == null) {
                Crisp.log(
                    Logger.Level.ERROR,
                    "Crisp",
                    "message:updated: type field - expected one of [text, file, animation, audio, picker, field, carousel] found "
                            + messageType
                            + ", ignoring...");
                return null;
            }

            JsonElement jsonContent = jsonObject.get("content");
            MessageContent content;
            // Same rule as AbstractMessageAdapter: text content must be a JSON string, otherwise
            // content becomes null and the update is dropped silently.
            if (messageType == ChatMessage.ContentType.TEXT) {
                if (jsonContent.isJsonPrimitive()
                        && jsonContent.getAsJsonPrimitive().isString()) {
                    content = new TextContent(jsonContent.getAsString());
                } else {
                    content = null;
                }
            } else {
                content = context.deserialize(jsonContent.getAsJsonObject(), contentClass);
            }

            // Only the fingerprint and the new content are carried. Every other message field is
            // left to whoever applies the update to the cached message.
            return content != null
                    ? new MessageUpdate(
                            fingerprint, content)
                    : null;
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException e) {
            // getLocalizedMessage may be null, so a generic fallback keeps the log line readable.
            String err = e.getLocalizedMessage();
            Crisp.log(
                    Logger.Level.ERROR,
                    "Crisp",
                    "message:updated: "
                            + json
                            + "\n"
                            + (err != null ? err : "Error while parsing message")
                            + " ignoring...");
        }
        return null;
    }
}
