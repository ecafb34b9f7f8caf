package im.crisp.client.internal.network.events.outbound;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;
import im.crisp.client.internal.z.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets session data: key to boolean, number, string or null.
 */
public final class SessionDataEvent extends Event {

    @SerializedName("data")
    private final JsonObject data = new JsonObject();

    /**
     * The data is copied, so the caller may clear its object afterwards.
     */
    public SessionDataEvent(JsonObject data) {
        eventName = ChatEvents.ChatEvent.SESSION_SET_DATA.getValue();
        JsonUtils.copyMembers(data, this.data);
    }

    /**
     * Written by hand, since the shared Gson drops null members and a null value must reach the
     * service to clear its key.
     */
    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject().put("data", new JSONObject(data.toString()));
        } catch (JSONException e) {
            Crisp.logError(Crisp.TAG, e);
            return null;
        }
    }
}
