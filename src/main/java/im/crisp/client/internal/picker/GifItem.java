/*
 * Wraps a GIF's URL as chat content: Gson reads it from "url", toContent turns it into the public
 * AnimationContent, and isValid refuses sending while the URL is null.
 */
package im.crisp.client.internal.picker;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.URL;

/**
 * An animation message (a GIF), also a result of a GIF search.
 */
public final class GifItem extends MessageContent {

    @SerializedName("url")
    private final URL url;

    public GifItem(URL url) {
        this.url = url;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    @Override
    public Content toContent() {
        return new AnimationContent(url);
    }

    @Override
    public boolean isValid() {
        return url != null;
    }
}
