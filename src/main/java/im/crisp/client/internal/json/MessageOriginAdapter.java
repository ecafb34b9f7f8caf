/*
 * Stores a ChatMessage.Origin as a single JSON string, its getValue(), and rebuilds it through
 * Origin's string constructor. The round trip depends on that constructor accepting every value
 * getValue can produce.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessage;

import java.lang.reflect.Type;

public class MessageOriginAdapter implements JsonSerializer<ChatMessage.Origin>, JsonDeserializer<ChatMessage.Origin> {

    @Override
    public ChatMessage.Origin deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Callers that allow a missing origin must check for JSON null first, as
        // AbstractMessageAdapter does, because getAsString cannot read a null element.
        return new ChatMessage.Origin(json.getAsString());
    }

    @Override
    public JsonElement serialize(ChatMessage.Origin origin, Type type, JsonSerializationContext context) {
        return serializeOrigin(origin, type, context);
    }

    public JsonElement serializeOrigin(ChatMessage.Origin src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
