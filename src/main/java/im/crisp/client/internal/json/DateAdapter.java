/*
 * Converts a Date to and from JSON as epoch milliseconds: serialize writes getTime() as a number,
 * and deserialize reads the element as a long. A ClassCastException from that read is rethrown as
 * JsonParseException, so callers see a parse error.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

  public JsonElement serialize(
      final Date datetime, final Type typeOfDatetime, final JsonSerializationContext context) {
    return new JsonPrimitive(datetime.getTime());
  }

  public Date deserialize(
      final JsonElement json, final Type typeOfDatetime, final JsonDeserializationContext context) {
    try {
      return new Date(json.getAsLong());
    } catch (ClassCastException error) {
      throw new JsonParseException(error);
    }
  }
}
