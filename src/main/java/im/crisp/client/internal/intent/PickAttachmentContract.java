/*
 * Builds a system chooser for picking one piece of content and turns the picker's reply back into
 * a Uri. createIntent chooses the MIME filter and chooser title from the integer mode. parseResult
 * gives Uri.EMPTY for a cancelled or failed pick, and on success gives the returned data Uri, or
 * null when no intent came back.
 */
package im.crisp.client.internal.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

public final class PickAttachmentContract extends ActivityResultContract<Integer, Uri> {
    /**
     * The two mode values are only compared in createIntent's switch; any other value falls to
     * default, leaving the intent without a type and the chooser with the file title.
     */
    public static final int FILE_MODE = 29155;
    public static final int PHOTO_MODE = 30105;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Integer mode) {
        final Resources resources = context.getResources();
        // The file title is the default here; only PHOTO_MODE replaces it below.
        String selectionTitle = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_file);
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        switch (mode) {
            case FILE_MODE:
                getIntent.setType("*/*");
                break;

            case PHOTO_MODE:
                getIntent.setType("image/*");
                selectionTitle = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_photo);
                break;

            default:
                break;
        }

        return Intent.createChooser(getIntent, selectionTitle);
    }

    @Nullable
    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A non-OK result yields Uri.EMPTY while an OK result without an intent yields null, so
        // the two outcomes stay distinct values.
        if (resultCode != Activity.RESULT_OK)
            return Uri.EMPTY;

        return intent != null ? intent.getData() : null;
    }
}
