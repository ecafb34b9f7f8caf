/*
 * Maps the "identity" JSON field to ChatStatus in both directions: false ↔
 * PROVIDED_OR_NOT_REQUIRED, "default" ↔ UNDECIDED, "email" ↔ EMAIL, "phone" ↔ PHONE. Any other
 * input is rejected with a JsonParseException rather than defaulted.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.chat.ChatState.ChatStatus;

import java.lang.reflect.Type;

public final class IdentityAdapter implements JsonSerializer<ChatStatus>, JsonDeserializer<ChatStatus> {

    private static final String DEFAULT_VALUE = "default";
    private static final String EMAIL_VALUE = "email";
    private static final String PHONE_VALUE = "phone";

    @Override
    public ChatStatus deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            // Only false is accepted. A true value falls through to the exception at the end of
            // this method.
            if (jsonPrimitive.isBoolean()) {
                // "identity": false
                if (!json.getAsBoolean()) {
                    return ChatStatus.PROVIDED_OR_NOT_REQUIRED;
                }
            } else if (jsonPrimitive.isString()) {
                String identity = json.getAsString();
                switch (identity) {
                    case DEFAULT_VALUE: return ChatStatus.UNDECIDED;
                    case EMAIL_VALUE: return ChatStatus.EMAIL;
                    case PHONE_VALUE: return ChatStatus.PHONE;
                }
            }
        } catch (IllegalStateException e) {
            // Non-primitive input (an object, an array or JSON null) makes getAsJsonPrimitive
            // throw IllegalStateException. It is rewrapped so callers only see JsonParseException.
            throw new JsonParseException(e);
        }

        // Reached for true, numbers and unrecognised strings. The message names the element's
        // class (e.g. JsonPrimitive), not its value.
        throw new JsonParseException(
                "identity field: expected false boolean or String, found " + json.getClass());
    }

    @Override
    public JsonElement serialize(ChatStatus status, Type type, JsonSerializationContext context) {
        return serializeIdentity(status, type, context);
    }

    /**
     * Inverse of deserialize, so every status written here reads back to the same status. Enum
     * constants not listed fall through to JSON null.
     */
    public JsonElement serializeIdentity(ChatStatus status, Type type, JsonSerializationContext context) {
        switch (status) {
            case PROVIDED_OR_NOT_REQUIRED:
                return new JsonPrimitive(false);
            case UNDECIDED:
                return new JsonPrimitive(DEFAULT_VALUE);
            case EMAIL:
                return new JsonPrimitive(EMAIL_VALUE);
            case PHONE:
                return new JsonPrimitive(PHONE_VALUE);
        }
        return JsonNull.INSTANCE;
    }

}
