/*
 * Prepares a private file Uri for a camera capture and launches the camera to write into it.
 * createImageUri makes an empty JPEG under the app's files directory and exposes it through a
 * FileProvider authority. createIntent stores that Uri in pendingUri and hands it to
 * ACTION_IMAGE_CAPTURE as the output target, and parseResult returns a copy of pendingUri and
 * clears it. The camera's reply carries no Uri, so parseResult depends on the same instance having
 * run createIntent, or on an instance built with the earlier Uri through the one-argument
 * constructor.
 */
package im.crisp.client.internal.intent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.z.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TakePhotoContract extends ActivityResultContract<Uri, Uri> {
    public static final String STATE_URI_KEY = "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI";

    private static final String ATTACHMENTS_DIR = "im.crisp.client/attachments";
    private static final String IMAGE_PREFIX = "IMG_";
    private static final String JPEG_SUFFIX = ".jpg";

    /**
     * createTempFile adds its own random part after this timestamp prefix, so two captures in the
     * same second still get distinct files.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    @Nullable
    private Uri pendingUri;

    public TakePhotoContract() {
    }

    @Nullable
    public Uri getPendingUri() {
        return pendingUri;
    }

    /**
     * Lets a new instance carry the Uri from an earlier createIntent, so parseResult can still
     * return it.
     */
    public TakePhotoContract(@Nullable Uri fileUri) {
        this.pendingUri = fileUri;
    }

    @Nullable
    public static Uri createImageUri(@NonNull Context context) {
        final File attachmentsDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + ATTACHMENTS_DIR);
        // Make sure attachments directory exists, otherwise create it
        if (!attachmentsDir.exists()) {
            // If the directory cannot be created, null is returned before any file is made, so
            // callers must handle a null Uri.
            if (!attachmentsDir.mkdirs()) {
                return null;
            }
        }

        try {
            File imageFile = File.createTempFile(IMAGE_PREFIX + DATE_FORMAT.format(new Date()), JPEG_SUFFIX, attachmentsDir);
            // FileProvider maps the file to a content Uri under the SDK's authority, so the camera
            // app writes through the provider rather than to a raw file path.
            return FileProvider.getUriForFile(context, SdkUtils.getUploadFileAuthority(context), imageFile);
        } catch (IOException e) {
            // An I/O failure while creating the file is logged and falls through to return null.
            Crisp.logError("Crisp", e);
        }

        return null;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
        pendingUri = input;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        // The camera app needs both grants on the content Uri to write the picture into it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    @Nullable
    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A non-OK result returns Uri.EMPTY and leaves pendingUri as it was.
        if (resultCode != Activity.RESULT_OK)
            return Uri.EMPTY;

        // Generate final Uri instance
        final Uri uri = pendingUri.buildUpon().build();
        // Reset to null
        pendingUri = null;

        return uri;
    }
}
