/*
 * Maps the game action to JSON and back. The boolean false means ALREADY_PLAYED_OR_DECLINED, the
 * string "default" means POSSIBLE, and JSON null means no action. Any other input, such as true or
 * another string, raises JsonParseException.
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

import im.crisp.client.internal.data.chat.ChatState.GameAction;

import java.lang.reflect.Type;

public final class GameAdapter
    implements
    JsonSerializer<GameAction>,
    JsonDeserializer<GameAction> {

  private static final String DEFAULT_VALUE = "default";

  @Override
  public GameAction deserialize(
      JsonElement json, Type typeOfGameAction, JsonDeserializationContext context) {
    // Checked before getAsJsonPrimitive, which would otherwise throw for JsonNull and turn a null
    // value into an error.
    if (json instanceof JsonNull) {
      return null;
    }

    try {
      JsonPrimitive value = json.getAsJsonPrimitive();
      if (value.isBoolean()) {
        if (!json.getAsBoolean()) {
          return GameAction.ALREADY_PLAYED_OR_DECLINED;
        }
      } else if (value.isString()) {
        String asString = json.getAsString();
        if (DEFAULT_VALUE.equals(asString)) {
          return GameAction.POSSIBLE;
        }
      }
    } catch (IllegalStateException error) {
      throw new JsonParseException(error);
    }

    throw new JsonParseException(
        "game field: expected false boolean, default String or null, found " + json.getClass());
  }

  @Override
  public JsonElement serialize(
      GameAction gameAction, Type typeOfGameAction, JsonSerializationContext context) {
    switch (gameAction) {
      case ALREADY_PLAYED_OR_DECLINED:
        return new JsonPrimitive(false);
      case POSSIBLE:
        return new JsonPrimitive(DEFAULT_VALUE);
      // Other constants are written as JSON null, which deserialize reads back as null rather than
      // as the constant.
      default:
        return JsonNull.INSTANCE;
    }
  }
}
