/*
 * Gson mapping for VisitorInfo. Writing puts the four values under fixed keys, with the locales as
 * a JSON array of strings, and reading takes them back with a default for each absent key.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.payload.VisitorInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the visitor info object {useragent, timezone, locales, sdk_version}.
 */
public final class VisitorInfoAdapter implements JsonSerializer<VisitorInfo>, JsonDeserializer<VisitorInfo> {

    @Override
    public JsonElement serialize(VisitorInfo info, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("useragent", info.getUserAgent());
        object.addProperty("timezone", info.getTimezoneOffset());
        JsonArray locales = new JsonArray();
        // The locales keep their order in the array; an empty list is written as [], and the loop
        // needs a non-null list.
        for (String locale : info.getLocales()) locales.add(locale);
        object.add("locales", locales);
        object.addProperty("sdk_version", info.getSdkVersion());
        return object;
    }

    @Override
    public VisitorInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        List<String> locales = new ArrayList<>();
        if (object.has("locales")) {
            for (JsonElement locale : object.getAsJsonArray("locales")) locales.add(locale.getAsString());
        }
        // Absent keys read as null strings and a timezone of 0, and absent locales as an empty
        // list, so {} gives VisitorInfo(null, 0, [], null).
        return new VisitorInfo(object.has("useragent") ? object.get("useragent").getAsString() : null,
                object.has("timezone") ? object.get("timezone").getAsInt() : 0, locales,
                object.has("sdk_version") ? object.get("sdk_version").getAsString() : null);
    }
}
