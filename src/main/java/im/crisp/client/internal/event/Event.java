/*
 * Base type for events carried as JSON: each subclass sets eventName, and GsonProvider's Gson
 * instances convert the object to a JSONObject or build one back from a JSONObject's string form.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.json.GsonProvider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
  @SerializedName("eventName") protected transient String eventName;

  protected Event() {}

  @NonNull
  public final String getEventName() {
    return eventName;
  }

  /**
   * Serializes with Gson to a string and parses that into a JSONObject; a JSONException is logged
   * and null is returned.
   */
  public JSONObject toJsonObject() {
    JSONObject json = null;
    try {
      json = new JSONObject(GsonProvider.getGson().toJson(this));
    } catch (JSONException e) {
      Crisp.logError("Crisp", e);
    }
    return json;
  }

  /**
   * Same path as toJsonObject, but through the pretty Gson instance.
   */
  public JSONObject toJsonObjectRaw() {
    JSONObject json = null;
    try {
      json = new JSONObject(GsonProvider.getPrettyGson().toJson(this));
    } catch (JSONException e) {
      Crisp.logError("Crisp", e);
    }
    return json;
  }

  @Nullable
  public static <T> T fromJsonObject(@NonNull JSONObject json, @NonNull Class<T> clazz) {
    return GsonProvider.getGson().fromJson(json.toString(), clazz);
  }
}
