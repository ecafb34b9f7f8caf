package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

/**
 * An animation (GIF) message content.
 */
public final class AnimationContent extends Content {

    private final URL url;
    private final String type;

    public AnimationContent(@NonNull URL url, @Nullable String type) {
        this.url = url;
        this.type = type;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    @Nullable
    public String getType() {
        return type;
    }
}
