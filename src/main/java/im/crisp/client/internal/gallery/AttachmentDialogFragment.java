/*
 * Bottom-sheet dialog with camera, photo and file buttons that reports the choice to the parent
 * FragmentManager as a fragment result under REQUEST_KEY. The chosen code is stored as an int
 * under RESULT_EXTRA_KEY. Each button sends its code and then dismisses the sheet, and cancelling
 * the sheet sends RESULT_CANCEL. The sheet is expanded fully when shown, so callers only need a
 * result listener for REQUEST_KEY on that manager.
 */
package im.crisp.client.internal.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

public final class AttachmentDialogFragment extends BottomSheetDialogFragment {

    public static final String REQUEST_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";
    public static final String RESULT_EXTRA_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

    /**
     * The choices use negative codes and cancellation uses 0, so a caller can tell them apart from
     * the single int in the result bundle.
     */
    public static final int RESULT_CAMERA = -1;
    public static final int RESULT_PHOTO = -2;
    public static final int RESULT_FILE = -3;
    public static final int RESULT_CANCEL = 0;

    public static AttachmentDialogFragment newInstance() {
        return new AttachmentDialogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_attachment, container, false);
        view.findViewById(R.id.crisp_sdk_button_attachment_camera).setOnClickListener(this::onCameraClicked);
        view.findViewById(R.id.crisp_sdk_button_attachment_photo).setOnClickListener(this::onPhotoClicked);
        view.findViewById(R.id.crisp_sdk_button_attachment_file).setOnClickListener(this::onFileClicked);
        return view;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Expansion waits for the show event, when the sheet's container view exists.
        dialog.setOnShowListener(AttachmentDialogFragment::expandBottomSheet);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Android calls onCancel for a back press or an outside touch, not for dismiss(), so the
        // button paths do not also send RESULT_CANCEL.
        sendResult(RESULT_CANCEL);
    }

    private void onCameraClicked(View v) {
        // The result is sent before dismiss, while the fragment is still tied to its parent
        // manager.
        sendResult(RESULT_CAMERA);
        dismiss();
    }

    private void onPhotoClicked(View v) {
        sendResult(RESULT_PHOTO);
        dismiss();
    }

    private void onFileClicked(View v) {
        sendResult(RESULT_FILE);
        dismiss();
    }

    /**
     * Send the result through the parent
     * {@link androidx.fragment.app.FragmentManager}
     *
     * @param resultCode the result code
     */
    private void sendResult(int resultCode) {
        Bundle result = new Bundle();
        result.putInt(RESULT_EXTRA_KEY, resultCode);
        // If no listener has consumed an earlier result with the same key, the FragmentManager
        // replaces it with this one.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
    }

    private static void expandBottomSheet(DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        // The Material bottom-sheet container carries the BottomSheetBehavior that from() looks
        // up.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        // Starts the sheet expanded so all three buttons show without dragging.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
