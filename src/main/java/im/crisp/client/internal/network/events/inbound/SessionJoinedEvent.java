/*
 * Holds the inbound payload that confirms a session join, filled from the JSON keys named in the
 * SerializedName annotations. Fields are only read through getters, and nothing here checks or
 * changes them after parsing. Absent keys leave objects null and booleans false, except settings,
 * which getSettings replaces with a default.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.c.SessionState;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionInfo;

import java.util.List;

/**
 * The chat service's answer to a session join: the session and its state. Stored per website by
 * AppComponents.
 */
public final class SessionJoinedEvent {

    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("state")
    private SessionState state;
    @SerializedName("disclaimer")
    private String disclaimer;
    @SerializedName("web_reply_disabled")
    private boolean webReplyDisabled;
    @SerializedName("blocked")
    private boolean blocked;
    @SerializedName("error")
    private String error;
    @SerializedName("session_info")
    private SessionInfo sessionInfo;
    @SerializedName("operators")
    private List<Operator> operators;
    @SerializedName("settings")
    private Settings settings;

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @Nullable
    public SessionState getState() {
        return state;
    }

    @Nullable
    public String getDisclaimer() {
        return disclaimer;
    }

    public boolean isWebReplyDisabled() {
        return webReplyDisabled;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Only presence is reported: an error string of any content, even an empty one, counts, and
     * its text is not exposed.
     */
    public boolean hasError() {
        return error != null;
    }

    @Nullable
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Nullable
    public List<Operator> getOperators() {
        return operators;
    }

    @NonNull
    public Settings getSettings() {
        // A new Settings is built on each call when the key was missing, so callers get a scroll
        // offset of 0 instead of null; that instance is not stored.
        return settings != null ? settings : new Settings();
    }

    /**
     * Display settings of the session.
     */
    public static final class Settings {
        @SerializedName("scroll_offset")
        private int scrollOffset;

        public int getScrollOffset() {
            return scrollOffset;
        }
    }
}
