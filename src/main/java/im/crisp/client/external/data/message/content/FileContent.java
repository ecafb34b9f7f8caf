package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import java.net.URL;

/**
 * A file message content.
 */
public final class FileContent extends Content {

    private final URL url;
    private final String name;
    private final String type;

    public FileContent(@NonNull URL url, @NonNull String name, @NonNull String type) {
        this.url = url;
        this.name = name;
        this.type = type;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getType() {
        return type;
    }
}
