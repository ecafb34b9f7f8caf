package im.crisp.client.internal.picker;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FileContent;

import java.net.URL;

/**
 * File content (type {@code file}): an uploaded file, shown as an image or a download.
 */
public final class AttachmentMessageParams extends MessageContent {

    @SerializedName("name")
    private final String name;
    @SerializedName("type")
    private final String mimeType;
    @SerializedName("url")
    private final URL url;

    public AttachmentMessageParams(@NonNull String name, @NonNull String mimeType, @NonNull URL url) {
        this.name = name;
        this.mimeType = mimeType;
        this.url = url;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getMimeType() {
        return mimeType;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    public boolean isImage() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    @Override
    public Content toContent() {
        return new FileContent(url, name, mimeType);
    }
}
