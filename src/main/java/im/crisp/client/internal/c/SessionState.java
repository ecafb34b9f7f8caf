/*
 * Reads the state of a joined session from JSON through Gson: whether the session is active or
 * dead, a timestamp, whether feedback is enabled, and a draft. The fields have no setters and are
 * filled by Gson. A key missing from the payload therefore leaves null, or false for
 * feedbackEnabled.
 */
package im.crisp.client.internal.c;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The state of a joined session (wire key {@code state}).
 */
public final class SessionState {

    public enum SessionStateType {
        @SerializedName("active") ACTIVE,
        @SerializedName("dead") DEAD
    }

    @SerializedName("type")
    private SessionStateType type;
    @SerializedName("timestamp")
    private Date timestamp;
    @SerializedName("feedback_enabled")
    private boolean feedbackEnabled;
    @SerializedName("draft")
    private String draft;

    @Nullable
    public SessionStateType getType() {
        return type;
    }

    @Nullable
    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    @Nullable
    public String getDraft() {
        return draft;
    }
}
