package im.crisp.client.internal.network.events.outbound;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;
import im.crisp.client.internal.z.JsonUtils;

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
}
