/*
 * Converts the public message origin to and from a JSON string through the enum's own mapping:
 * fromString on read and getValue on write. An element that is not a primitive fails inside
 * getAsString, and this class does not wrap that error.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.external.data.message.Message;

import java.lang.reflect.Type;

public final class OriginAdapter
    implements
    JsonSerializer<Message.Origin>,
    JsonDeserializer<Message.Origin> {

  @Override
  public Message.Origin deserialize(
      JsonElement json, Type typeOfOrigin, JsonDeserializationContext context) {
    return Message.Origin.fromString(json.getAsString());
  }

  @Override
  public JsonElement serialize(
      Message.Origin origin, Type typeOfOrigin, JsonSerializationContext context) {
    return new JsonPrimitive(origin.getValue());
  }
}
