package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

/**
 * A notice of the chat service about the session, such as a rate limit reached.
 */
public final class NoticeEvent {

    @SerializedName("type")
    private String type;
    @SerializedName("message")
    private String message;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
