/*
 * Maps the feedback state to JSON and back. The strings "default", "rate" and "submitted" stand
 * for DEFAULT, RATE and SUBMITTED, and the boolean false stands for IGNORE. Deserialize accepts
 * only those four forms; true, other strings, numbers and non-primitive elements end in
 * JsonParseException.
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

import im.crisp.client.internal.data.chat.ChatState.FeedbackState;

import java.lang.reflect.Type;

public final class FeedbackAdapter
    implements
    JsonSerializer<FeedbackState>,
    JsonDeserializer<FeedbackState> {

  private static final String DEFAULT_VALUE = "default";
  private static final String RATE_VALUE = "rate";
  private static final String SUBMITTED_VALUE = "submitted";
  /**
   * This is the serialized form of IGNORE; deserialize tests for false directly instead of
   * comparing against this constant.
   */
  private static final boolean IGNORE_VALUE = false;

  @Override
  public FeedbackState deserialize(
      JsonElement json, Type typeOfFeedback, JsonDeserializationContext context) {
    try {
      JsonPrimitive value = json.getAsJsonPrimitive();
      if (value.isBoolean()) {
        // Only false is accepted; true falls through to the error below.
        if (!json.getAsBoolean()) {
          return FeedbackState.IGNORE;
        }
      } else if (value.isString()) {
        String asString = json.getAsString();
        switch (asString) {
          case DEFAULT_VALUE:
            return FeedbackState.DEFAULT;
          case RATE_VALUE:
            return FeedbackState.RATE;
          case SUBMITTED_VALUE:
            return FeedbackState.SUBMITTED;
        }
      }
    } catch (IllegalStateException error) {
      // Wraps the IllegalStateException that getAsJsonPrimitive throws for an object or array.
      throw new JsonParseException(error);
    }

    // The message reports the element's class, for example JsonPrimitive for a rejected true or a
    // number.
    throw new JsonParseException(
        "feedback field: expected false boolean or String, found " + json.getClass());
  }

  @Override
  public JsonElement serialize(FeedbackState feedbackState, Type typeOfFeedback,
      JsonSerializationContext context) {
    switch (feedbackState) {
      case DEFAULT:
        return new JsonPrimitive(DEFAULT_VALUE);
      case RATE:
        return new JsonPrimitive(RATE_VALUE);
      case IGNORE:
        return new JsonPrimitive(IGNORE_VALUE);
      case SUBMITTED:
        return new JsonPrimitive(SUBMITTED_VALUE);
      // Any other constant is written as JSON null.
      default:
        return JsonNull.INSTANCE;
    }
  }
}
