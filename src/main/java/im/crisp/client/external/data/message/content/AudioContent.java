package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

/**
 * An audio message content; the duration is in seconds.
 */
public final class AudioContent extends Content {

    private final URL url;
    private final String type;
    private final int duration;

    public AudioContent(@NonNull URL url, @Nullable String type, int duration) {
        this.url = url;
        this.type = type;
        this.duration = duration;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }
}
