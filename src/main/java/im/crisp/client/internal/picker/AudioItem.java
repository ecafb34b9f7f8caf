package im.crisp.client.internal.picker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.URL;

/**
 * Audio content (type {@code audio}); the wire duration is in seconds.
 */
public final class AudioItem extends MessageContent {

    @SerializedName("url")
    private final URL url;
    @SerializedName("type")
    private final String type;
    @SerializedName("duration")
    private final int duration;

    public AudioItem(@NonNull URL url, @Nullable String type, int duration) {
        this.url = url;
        this.type = type;
        this.duration = duration;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    /**
     * The duration in milliseconds.
     */
    public long getDuration() {
        return duration * 1000L;
    }

    @Override
    public Content toContent() {
        return new AudioContent(url, type, duration);
    }
}
