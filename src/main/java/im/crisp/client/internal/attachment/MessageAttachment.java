package im.crisp.client.internal.attachment;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A link preview attached to a message (wire key {@code preview}).
 */
public final class MessageAttachment {

    @SerializedName("url")
    private String url;
    @SerializedName("title")
    private String title;
    @SerializedName("preview")
    private Preview preview;

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getExcerpt() {
        return preview != null ? preview.excerpt : null;
    }

    @Nullable
    public String getImage() {
        return preview != null ? preview.image : null;
    }

    private static final class Preview {
        @SerializedName("excerpt")
        private String excerpt;
        @SerializedName("image")
        private String image;
    }
}
