package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The settings prelude: where the chat socket is, and the settings' version timestamp.
 */
public final class PreludeResponse {

    @SerializedName("socket_url")
    private URL socketUrl;
    @SerializedName("timestamp")
    private long timestamp;

    @Nullable
    public URL getSocketUrl() {
        return socketUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
