package im.crisp.client.internal.attachment;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.util.BrowserUtils;
import im.crisp.client.internal.z.MessageFormatter;

import java.net.URL;
import java.util.Locale;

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

    /**
     * Whether the link is a video, shown with a play mark over its preview.
     */
    public boolean isPlayable() {
        String path = url != null ? Uri.parse(url).getPath() : null;
        if (path == null) return false;
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov") || lower.endsWith(".m4v");
    }

    public boolean hasPreview() {
        return getPreviewUrl() != null;
    }

    /**
     * The picture of the link's preview, or null.
     */
    @Nullable
    public URL getPreviewUrl() {
        return MessageFormatter.toUrl(getImage());
    }

    /**
     * Opens the link in the browser.
     */
    public void open(@NonNull Context context) {
        BrowserUtils.openUrl(context, url);
    }

    private static final class Preview {
        @SerializedName("excerpt")
        private String excerpt;
        @SerializedName("image")
        private String image;
    }
}
