/*
 * Builds the outbound request for an upload slot from a content Uri, and later holds the two URLs
 * the service returns. The factories look up the file's display name, size and MIME type through
 * the ContentResolver, and return null when the query throws or no name is found. Only id and file
 * are serialized. source and the two URLs are transient, and the URLs stay null until setUrls is
 * called.
 */
package im.crisp.client.internal.network.events.outbound;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

import java.net.URL;
import java.util.UUID;

/**
 * Asks the chat service where to upload a file the visitor picked or took. The answer gives the
 * signed URL the file is sent to and the URL it is then found at.
 */
public final class BucketUrlUploadGenerateEvent extends Event {

    @SerializedName("id")
    private final String id;
    @SerializedName("file")
    private final FileInfo file;

    private transient final Uri source;
    @Nullable
    private transient URL signedUrl;
    @Nullable
    private transient URL url;

    private BucketUrlUploadGenerateEvent(@NonNull Uri source, @NonNull String name, @NonNull String mimeType, long size) {
        eventName = ChatEvents.ChatEvent.BUCKET_URL_UPLOAD_GENERATE.getValue();
        // Each instance gets a fresh random UUID as its id.
        this.id = UUID.randomUUID().toString();
        this.file = new FileInfo(name, mimeType, size);
        this.source = source;
    }

    /**
     * A photo just taken with the camera.
     */
    @Nullable
    public static BucketUrlUploadGenerateEvent fromCamera(@NonNull Context context, @NonNull Uri uri) {
        return from(context, uri, "image/jpeg");
    }

    /**
     * A file or photo picked on the device.
     */
    @Nullable
    public static BucketUrlUploadGenerateEvent fromGallery(@NonNull Context context, @NonNull Uri uri) {
        return from(context, uri, null);
    }

    /**
     * @return null when the file cannot be read.
     */
    @Nullable
    private static BucketUrlUploadGenerateEvent from(@NonNull Context context, @NonNull Uri uri, @Nullable String defaultType) {
        ContentResolver resolver = context.getContentResolver();
        String name = uri.getLastPathSegment();
        // Size stays -1 when the provider has no size column or a null value, and that -1 goes
        // into the file info unchanged.
        long size = -1;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // getColumnIndex gives -1 for a missing column, hence the checks; without a
                // display name, the Uri's last path segment is kept as the name.
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (RuntimeException e) {
            // Any runtime failure while querying the provider ends with null, so no event is built
            // from partial data.
            return null;
        }
        if (name == null) return null;
        String type = resolver.getType(uri);
        if (type == null) {
            // For example, report.pdf gives the extension pdf for the lookup; a name without a dot
            // skips the lookup.
            int dot = name.lastIndexOf('.');
            type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1)) : null;
        }
        // Order of choice: the resolver's type, then the extension's, then the caller's default
        // (image/jpeg for camera shots), then application/octet-stream.
        if (type == null) type = defaultType != null ? defaultType : "application/octet-stream";
        return new BucketUrlUploadGenerateEvent(uri, name, type, size);
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public Uri getSource() {
        return source;
    }

    @NonNull
    public String getName() {
        return file.name;
    }

    @NonNull
    public String getMimeType() {
        return file.type;
    }

    /**
     * Where the file is sent, once the service answered.
     */
    @Nullable
    public URL getSignedUrl() {
        return signedUrl;
    }

    /**
     * Where the file is found once uploaded; null until the service answered.
     */
    @Nullable
    public URL getUrl() {
        return url;
    }

    /**
     * Both URLs are stored in one call; before it, both getters return null.
     */
    public void setUrls(@NonNull URL signedUrl, @NonNull URL url) {
        this.signedUrl = signedUrl;
        this.url = url;
    }

    private static final class FileInfo {
        @SerializedName("name")
        private final String name;
        @SerializedName("type")
        private final String type;
        @SerializedName("size")
        private final long size;

        FileInfo(String name, String type, long size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }
}
