/*
 * Outbound join request carrying the website id, the optional token and session ids, the
 * notifications flag and the visitor's device info. The constructor stores every value as given
 * and sets the SESSION_JOIN name, with no checks; tokenId and sessionId may be null. The visitor
 * object is kept by reference, so it is serialized in whatever state it has when the event is
 * written.
 */
package im.crisp.client.internal.network.events.outbound;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;
import im.crisp.client.internal.payload.VisitorInfo;

/**
 * Joins the session of a website: the stored session, or a new one when none is given.
 */
public final class SessionJoinEvent extends Event {

    @SerializedName("website_id")
    private final String websiteId;
    @SerializedName("token_id")
    private final String tokenId;
    @SerializedName("session_id")
    private final String sessionId;
    @SerializedName("notifications")
    private final boolean notifications;
    @SerializedName("visitor")
    private final VisitorInfo visitor;

    public SessionJoinEvent(String websiteId, @Nullable String tokenId, @Nullable String sessionId,
                            boolean notifications, VisitorInfo visitor) {
        eventName = ChatEvents.ChatEvent.SESSION_JOIN.getValue();
        this.websiteId = websiteId;
        this.tokenId = tokenId;
        this.sessionId = sessionId;
        this.notifications = notifications;
        this.visitor = visitor;
    }
}
