package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

/**
 * The chat service acknowledges a message sent by the SDK.
 */
public final class AckEvent {

    @SerializedName("fingerprint")
    private long fingerprint;

    public long getFingerprint() {
        return fingerprint;
    }
}
