package im.crisp.client.internal.events;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A notice of the chat service about the session (such as a failed upload or a blocked visitor),
 * shown in the chat.
 */
public final class NoticeEvent {

    @SerializedName("type")
    private String type;
    @SerializedName("message")
    private String message;

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
