/*
 * Gson deserializer for chat messages. The shared base adapter builds each message through
 * createMessage, and this class then reads extra delivery and display state from the same JSON
 * object and applies it with setters. A failure while reading that extra state is logged as a
 * warning, and the message is still returned.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.attachment.MessageAttachment;
import im.crisp.client.internal.picker.MessageContent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public final class ChatMessageAdapter extends AbstractMessageAdapter<ChatMessage> {

  public ChatMessageAdapter() {
    super();

    // Prefixes the warning that is logged when the extra fields fail to parse.
    logPrefix = "ChatMessage";
  }

  @Override
  public ChatMessage createMessage(MessageContent content, long fingerprint, ChatMessage.Sender from,
      boolean isMe, ChatMessage.Origin origin, List<MessageAttachment> attachments, Date timestamp,
      ChatMessage.ContentType type, boolean read, MessageUser user, boolean removed, boolean automated) {
    // Called during the base parse to build the instance; all twelve values go to the ChatMessage
    // constructor in the same order.
    return new ChatMessage(
        content, fingerprint, from, isMe, origin, attachments, timestamp,
        type, read, user, removed, automated);
  }

  @Override
  public ChatMessage deserialize(
      final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
    ChatMessage message = super.deserialize(json, typeOfT, context);
    // A null result from the base parse skips the extra fields and is returned as null.
    if (message != null) {
      try {
        JsonObject jsonWrapper = json.getAsJsonObject();

        JsonElement sendTimestampElement = jsonWrapper.has("sendTimestamp") ?
            jsonWrapper.get("sendTimestamp") :
            null;
        Date sendTimestamp = null;
        // A missing key and an explicit JSON null both leave sendTimestamp null, which falls back
        // to the message timestamp below.
        if (sendTimestampElement != null && !(sendTimestampElement instanceof JsonNull)) {
          // Goes through the context, so the registered DateAdapter turns the epoch-millisecond
          // number into a Date.
          sendTimestamp = context.deserialize(sendTimestampElement.getAsJsonPrimitive(), Date.class);
        }
        // A missing flag defaults to false; a flag whose value is not a primitive throws, and the
        // catch below handles it.
        boolean delivering = jsonWrapper.has("delivering") &&
            jsonWrapper.getAsJsonPrimitive("delivering").getAsBoolean();
        boolean deliveryFailed = jsonWrapper.has("deliveryFailed") &&
            jsonWrapper.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
        boolean firstMessageStreak = jsonWrapper.has("isFirstMessageStreak") &&
            jsonWrapper.getAsJsonPrimitive("isFirstMessageStreak").getAsBoolean();
        boolean lastMessageStreak = jsonWrapper.has("isLastMessageStreak") &&
            jsonWrapper.getAsJsonPrimitive("isLastMessageStreak").getAsBoolean();
        boolean displayReadMark = jsonWrapper.has("displayReadMark") &&
            jsonWrapper.getAsJsonPrimitive("displayReadMark").getAsBoolean();
        // The setters run only after every read has succeeded, so a failure above leaves all six
        // fields as the base adapter produced them.
        message.setSendTimestamp(sendTimestamp == null ? message.getTimestamp() : sendTimestamp);
        message.setDelivering(delivering);
        message.setDeliveryFailed(deliveryFailed);
        message.setFirstMessageStreak(firstMessageStreak);
        message.setLastMessageStreak(lastMessageStreak);
        message.setDisplayReadMark(displayReadMark);
      } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException error) {
        // Falls back to fixed text when the exception carries no message.
        String logMessage = error.getLocalizedMessage();
        if (logMessage == null) {
          logMessage = "Error while parsing transient fields of message";
        }

        Crisp.log(
            Logger.Level.WARN,
            "Crisp",
            logPrefix + ": " + json + "\n" + logMessage + " ignoring...");
      }
    }

    return message;
  }
}
