/*
 * Converts android.net.Uri to and from a JSON string through Uri.toString and Uri.parse.
 */
package im.crisp.client.internal.json;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Input that is not a JSON string primitive makes getAsString throw rather than return a
        // Uri.
        return Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri uri, Type type, JsonSerializationContext context) {
        return serializeUri(uri, type, context);
    }

    public JsonElement serializeUri(Uri src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
