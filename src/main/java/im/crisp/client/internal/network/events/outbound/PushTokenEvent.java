/*
 * Outbound event that registers or toggles a push token. The platform field is fixed to "android"
 * for every instance, and the enabled flag is sent with the token as the caller gives it.
 */
package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

/**
 * Registers the device's push token for the session.
 */
public final class PushTokenEvent extends Event {

    @SerializedName("token")
    private final String token;
    @SerializedName("platform")
    private final String platform = "android";
    @SerializedName("enabled")
    private final boolean enabled;

    public PushTokenEvent(String token, boolean enabled) {
        eventName = ChatEvents.ChatEvent.PUSH_REGISTER.getValue();
        this.token = token;
        this.enabled = enabled;
    }
}
