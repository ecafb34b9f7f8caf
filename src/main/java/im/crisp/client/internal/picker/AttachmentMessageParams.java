/*
 * File message payload serialized under the keys name, type and url, and turned into a public
 * FileContent by toContent. isValid requires a URL. download hands the file to the system
 * DownloadManager. Equality compares URLs by their string form.
 */
package im.crisp.client.internal.picker;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FileContent;

import java.net.URL;
import java.util.Objects;

/**
 * A file message: its name, MIME type and where it is stored.
 */
public final class AttachmentMessageParams extends MessageContent {

    @SerializedName("name")
    private final String name;
    @SerializedName("type")
    private final String mimeType;
    @SerializedName("url")
    private final URL url;

    public AttachmentMessageParams(String name, String mimeType, URL url) {
        this.name = name;
        this.mimeType = mimeType;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Downloads the file to the device's Downloads folder.
     */
    public void download(@NonNull Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing happens when the download service is unavailable or no URL was set.
        if (manager == null || url == null) return;
        // The file name serves both as the notification title and as the file name in the public
        // Downloads directory; the notification stays visible after the download completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()))
                .setTitle(name)
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        manager.enqueue(request);
    }

    @Override
    public Content toContent() {
        return new FileContent(name, mimeType, url);
    }

    @Override
    public boolean isValid() {
        return url != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttachmentMessageParams)) return false;
        AttachmentMessageParams other = (AttachmentMessageParams) o;
        // URLs are compared as strings because URL.equals may resolve host names over the network;
        // two URLs with the same text are equal here.
        return Objects.equals(name, other.name) && Objects.equals(mimeType, other.mimeType)
                && Objects.equals(url != null ? url.toString() : null, other.url != null ? other.url.toString() : null);
    }

    @Override
    public int hashCode() {
        // Uses the same string form of the URL as equals, so equal objects hash alike.
        return Objects.hash(name, mimeType, url != null ? url.toString() : null);
    }
}
