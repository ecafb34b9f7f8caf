package im.crisp.client.internal.picker;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.URL;

/**
 * Animation content (type {@code animation}): a GIF, also a GIF search result.
 */
public final class GifItem extends MessageContent {

    @SerializedName("url")
    private final URL url;
    @SerializedName("type")
    private final String type;

    public GifItem(URL url, @Nullable String type) {
        this.url = url;
        this.type = type;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Override
    public Content toContent() {
        return new AnimationContent(url, type);
    }
}
