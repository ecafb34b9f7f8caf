/*
 * Runs the chat compose bar: a text input with send, smiley, attachment, feedback and branding
 * controls, themed and enabled from the cached settings and session held by AppComponents. Typed
 * text is formatted and sent through ChatController. Attachments go from a choice dialog to the
 * gallery picker or the camera, then to an upload started by ChatController. The upload state is
 * shared through AppComponents' pending upload, which the progress row reflects and which
 * onUploadComplete, onError and onStop clear. The chat listener is active only between onResume
 * and onPause, and the camera launcher is rebuilt in each onCreateView from the saved photo target
 * URI.
 */
package im.crisp.client.internal.fragments;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.gallery.AttachmentDialogFragment;
import im.crisp.client.internal.z.BundleUtils;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.MessageTextWatcher;
import im.crisp.client.internal.z.SdkUtils;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ViewTintUtils;
import im.crisp.client.internal.intent.PickAttachmentContract;
import im.crisp.client.internal.intent.TakePhotoContract;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.TextContent;
import im.crisp.client.internal.plugin.PluginType;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.upload.UploadAttachmentTask;
import im.crisp.client.internal.util.BrowserUtils;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

public final class ComposeFragment extends Fragment implements UploadAttachmentTask.UploadCallback {

    /**
     * Locale tags the branding page is opened in; openBranding takes the first device tag found
     * here, and entry 0 is the fallback when none match.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            "en",
            "fr",
            "de",
            "es",
            "fi",
            "nl",
            "pt",
            "tr",
            "pl",
            "ru",
            "zh"
    );

    /**
     * Fragment-local error kinds, each mapped to one snackbar text in showAttachmentError; any
     * code outside this set falls through to the same text as ERROR_NOT_FOUND.
     */
    private static final int ERROR_CANCELLED = 0,
            ERROR_LAUNCH = 1,
            ERROR_NOT_FOUND = 2,
            ERROR_TOO_LARGE = 3,
            ERROR_FORMAT = 4,
            ERROR_UPLOAD = 5,
            ERROR_GENERIC = 6;

    /**
     * The running upload, or null; onStop cancels it and onStop, onError and onUploadComplete each
     * reset it to null.
     */
    UploadAttachmentTask uploadTask;
    /**
     * Last text message handed to ChatController by sendMessage; it is replaced on every
     * successful send.
     */
    ChatMessage pendingMessage;

    /**
     * One-shot flag set just before a programmatic setChecked, so the next checked-change callback
     * consumes it instead of reporting a user toggle to ChatController.
     */
    private boolean suppressCheckEvents;

    private LinearLayout rootLayout;
    private View divider;
    private TextInputLayout inputLayout;
    TextInputEditText input;
    private MessageTextWatcher textWatcher;
    private MaterialButton sendButton;
    MaterialCheckBox smileyButton;
    private LinearLayout attachmentLayout;
    private Button attachmentButton;
    private LinearLayout attachmentProgress;
    private CircularProgressIndicator progressIndicator;
    private TextView progressText;
    MaterialCheckBox feedbackButton;
    private Button brandingButton;

    /**
     * Assigned in onCreateView rather than here because its contract needs the photo URI restored
     * from saved state.
     */
    private ActivityResultLauncher cameraLauncher;
    private final ActivityResultLauncher galleryLauncher = registerForActivityResult(
            new PickAttachmentContract(),
            this::onGalleryResult
    );

    /**
     * The incoming request key is ignored and AttachmentDialogFragment.REQUEST_KEY is passed on,
     * since this listener is only registered for that key.
     */
    private final FragmentResultListener attachmentResultListener = (requestKey, result) -> onAttachmentDialogResult(AttachmentDialogFragment.REQUEST_KEY, result);

    /**
     * Added to ChatController in onResume and removed in onPause, so chat events only reach this
     * fragment while it is resumed.
     */
    private final ChatController.ChatEventListener chatEventListener = new ComposeListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is bound here; later methods such as setInputEnabled and applyTheme
        // dereference them without null checks, so they need a created view.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = rootLayout.findViewById(R.id.crisp_sdk_divider);
        inputLayout = rootLayout.findViewById(R.id.crisp_sdk_compose_input_layout);
        input = rootLayout.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        sendButton = rootLayout.findViewById(R.id.crisp_sdk_send);
        smileyButton = rootLayout.findViewById(R.id.crisp_sdk_smiley_button);
        attachmentLayout = rootLayout.findViewById(R.id.crisp_sdk_attachment);
        attachmentButton = rootLayout.findViewById(R.id.crisp_sdk_attachment_button);
        attachmentProgress = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress);
        progressIndicator = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_indicator);
        progressText = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_text);
        feedbackButton = rootLayout.findViewById(R.id.crisp_sdk_feedback_button);
        brandingButton = rootLayout.findViewById(R.id.crisp_sdk_branding);

        // A new view gets its own watcher for its own send button.
        textWatcher = null;
        // Passing null makes both methods read the cached settings from AppComponents, so a
        // recreated view starts from the latest known state.
        setupListeners(null);
        applyTheme(null);

        // A pending upload outlives the view, so a recreated view shows the progress row again; a
        // URL already present selects the uploading label, otherwise the preparing label.
        BucketUrlUploadGenerateEvent uploadEvent = AppComponents.getInstance(requireContext()).getPendingUpload();
        if (uploadEvent != null) {
            setAttachmentLoading(true, uploadEvent.getUrl() != null);
        }

        // A fresh start has no photo target yet, while a restore rebuilds the contract with the
        // URI that onSaveInstanceState stored, so a camera result after recreation still has its
        // target.
        if (savedInstanceState == null) {
            cameraLauncher = registerForActivityResult(new TakePhotoContract(), this::onCameraResult);
        } else {
            final Uri targetUri = BundleUtils.getParcelable(savedInstanceState, TakePhotoContract.STATE_URI_KEY, Uri.class);
            cameraLauncher = registerForActivityResult(new TakePhotoContract(targetUri), this::onCameraResult);
        }

        return rootLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration is tied to the attached period and undone in onDetach.
        PermissionManager.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onStop() {
        // Stopping abandons the upload: the task is cancelled, the shared pending upload cleared
        // and the progress row hidden, so a later onCreateView will not show progress for an
        // upload that no longer runs.
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
            final AppComponents components = AppComponents.getInstance(requireContext());
            components.clearPendingUpload();
            setAttachmentLoading(false, false);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the camera contract's pending target URI under the same key onCreateView reads
        // back.
        outState.putParcelable(
                TakePhotoContract.STATE_URI_KEY,
                ((TakePhotoContract) cameraLauncher.getContract()).getPendingUri()
        );
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(chatEventListener);
        // Permission results that PermissionManager holds for this fragment are delivered once it
        // is resumed again.
        PermissionManager.getInstance().dispatchPendingResults(this);
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(chatEventListener);
        super.onPause();
    }

    private void sendMessage() {
        // The raw text goes through MessageFormatter before being wrapped; if ChatMessage.create
        // returns null the user gets the generic message error. The input field itself is not
        // cleared here.
        final String sendText = Objects.requireNonNull(input.getText()).toString();
        final String safeContent = MessageFormatter.format(sendText);
        ChatMessage message = ChatMessage.create(new TextContent(safeContent));
        if (message != null) {
            pendingMessage = message;
            ChatController.getInstance().sendMessage(pendingMessage);
        } else {
            showAttachmentError(ERROR_GENERIC);
        }
    }

    public void setDividerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the divider's space, so hiding it does not shift the
        // layout.
        divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Used for every failed or unusable pick; it shows the access-error snackbar that
     * ERROR_NOT_FOUND maps to.
     */
    final void resetAttachment() {
        showAttachmentError(ERROR_NOT_FOUND);
    }

    @Override
    public void onError(int errorCode) {
        // Status 404 maps to the not-found text and 499 to the cancelled text; every other code
        // shows the generic upload failure.
        switch (errorCode) {
            case 404:
                showAttachmentError(ERROR_NOT_FOUND);
                break;
            case 499:
                showAttachmentError(ERROR_CANCELLED);
                break;
            default:
                showAttachmentError(ERROR_UPLOAD);
                break;
        }
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", "FAILURE: " + errorCode);
        uploadTask = null;
        // AppComponents.getInstance() is used instead of requireContext(), so this callback does not
        // depend on the fragment being attached. Only the view reset is posted to the main thread.
        AppComponents.getInstance().clearPendingUpload();
        ThreadUtils.post(this::onUploadAborted);
    }

    @Override
    public void onUploadComplete() {
        // Reads the shared pending upload; its name, MIME type and URL become the attachment
        // message.
        final AppComponents components = AppComponents.getInstance();
        final BucketUrlUploadGenerateEvent uploadEvent = components.getPendingUpload();
        if (uploadEvent != null) {
            ChatMessage message = ChatMessage.create(new AttachmentMessageParams(
                    uploadEvent.getName(),
                    uploadEvent.getMimeType(),
                    uploadEvent.getUrl()
            ));
            if (message != null) {
                ChatController.getInstance().sendMessage(message);
            } else {
                showAttachmentError(ERROR_GENERIC);
            }
        } else {
            // No pending upload left means nothing can be sent, which is reported as an upload
            // failure.
            showAttachmentError(ERROR_UPLOAD);
        }
        // Whatever the outcome, the task and the shared pending upload are cleared here and only
        // the view reset is posted to the main thread.
        uploadTask = null;
        components.clearPendingUpload();
        ThreadUtils.post(this::onUploadFinished);
    }

    /**
     * A null argument means the cached settings are used.
     */
    private void setupListeners(SettingsEvent settings) {
        if (settings == null) {
            final AppComponents components = AppComponents.getInstance(requireContext());
            settings = components.getSettingsEvent();
        }
        // Sending stays possible when no settings have arrived yet; only settings that turn
        // messaging off disable it.
        boolean canSend = settings == null || settings.isMessagingEnabled();
        // The watcher is created and attached once per view. Later calls only update its enabled
        // flag, so repeated setup never stacks text listeners.
        if (textWatcher == null) {
            textWatcher = new MessageTextWatcher(sendButton, canSend);
            input.addTextChangedListener(textWatcher);
        } else {
            textWatcher.setSendEnabled(canSend);
        }

        // These listeners are plain setters, so calling setupListeners again replaces them rather
        // than adding more.
        input.setOnKeyListener(this::onComposeKey);
        sendButton.setOnClickListener(this::onSendClick);
        smileyButton.setOnCheckedChangeListener(this::onSmileyToggled);
        attachmentButton.setOnClickListener(this::showAttachmentDialog);
        feedbackButton.setOnCheckedChangeListener(this::onFeedbackToggled);
        brandingButton.setOnClickListener(this::onBrandingClick);
    }

    // Enter sends only with a hardware keyboard and no modifiers; otherwise it inserts a newline
    private boolean onComposeKey(View view, int keyCode, KeyEvent event) {
        // With a hardware keyboard, a bare Enter sends only when the input is non-empty,
        // Shift+Enter inserts a newline, and any other combination or empty input returns false so
        // the default handling runs. Without one, Enter always inserts a newline and is consumed.
        if (event != null && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyboardUtils.hasHardwareKeyboard(view)) {
                if (event.hasNoModifiers()) {
                    if (Objects.requireNonNull(input.getText()).length() > 0) {
                        sendMessage();
                        return true;
                    }
                } else if (event.isShiftPressed()) {
                    insertNewline();
                    return true;
                }
            } else {
                insertNewline();
                return true;
            }
        }
        return false;
    }

    private void onSendClick(View view) {
        sendMessage();
    }

    private void onSmileyToggled(final CompoundButton button, boolean checked) {
        // A programmatic change from setSmileyChecked only clears the flag; a user tap asks
        // ChatController to toggle the smiley picker.
        if (suppressCheckEvents) {
            suppressCheckEvents = false;
        } else {
            ChatController.getInstance().toggleSmileys(true);
        }
    }

    private void showAttachmentDialog(View view) {
        // Needs the parent FragmentManager, which only an added fragment has.
        if (!isAdded()) {
            return;
        }
        final FragmentManager fm = getParentFragmentManager();
        // The listener is registered before the dialog is shown and bound to this fragment's
        // lifecycle, so the dialog's result reaches onAttachmentDialogResult while the fragment is
        // started.
        fm.setFragmentResultListener(
                AttachmentDialogFragment.REQUEST_KEY,
                this,
                attachmentResultListener
        );
        AttachmentDialogFragment.newInstance().show(fm, null);
    }

    private void onAttachmentDialogResult(String requestKey, Bundle bundle) {
        // A bundle without the key yields 0 from getInt.
        int result = bundle.getInt(AttachmentDialogFragment.RESULT_EXTRA_KEY);
        // File and photo open the gallery picker in their own modes, and camera opens the camera. Any
        // other result, such as the dialog being dismissed, does nothing.
        switch (result) {
            case AttachmentDialogFragment.RESULT_FILE:
                galleryLauncher.launch(PickAttachmentContract.FILE_MODE);
                break;
            case AttachmentDialogFragment.RESULT_PHOTO:
                galleryLauncher.launch(PickAttachmentContract.PHOTO_MODE);
                break;
            case AttachmentDialogFragment.RESULT_CAMERA:
                // The camera path reads the context and may show a permission prompt, so it stops
                // here if the fragment is not active.
                if (!FragmentUtils.isActive(this)) {
                    return;
                }
                final Context context = requireContext();
                final PermissionManager manager = PermissionManager.getInstance();
                // Without the camera permission, the request carries a title naming the host app,
                // a reason text and the theme colour, and opening the camera waits for
                // onPermissionResult.
                if (!manager.hasPermission(context, Manifest.permission.CAMERA)) {
                    manager.requestPermissions(
                            this,
                            new String[]{Manifest.permission.CAMERA},
                            getString(R.string.crisp_sdk_permission_camera_title, SdkUtils.getAppName(context)),
                            getString(R.string.crisp_sdk_permission_camera_why),
                            ThemeHelper.ThemeColor.getThemeColor().getRegular(context),
                            this::onPermissionResult
                    );
                } else {
                    openCamera();
                }
                break;
        }
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        // Only an explicit grant for CAMERA opens the camera; a denial or an absent entry does
        // nothing.
        if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
            openCamera();
        }
    }

    private void openCamera() {
        if (!FragmentUtils.isActive(this)) {
            return;
        }
        // createImageUri gives the file the photo is written to; null means no target could be
        // made and the launch error is shown.
        final Uri uri = TakePhotoContract.createImageUri(requireContext());
        if (uri != null) {
            cameraLauncher.launch(uri);
        } else {
            showAttachmentError(ERROR_LAUNCH);
        }
    }

    private void onCameraResult(Uri result) {
        uploadAttachment(result, true);
    }

    private void onGalleryResult(Uri result) {
        uploadAttachment(result, false);
    }

    private void uploadAttachment(Uri result, boolean isCamera) {
        // Uri.EMPTY returns without any message, while null is reported through resetAttachment.
        if (Uri.EMPTY.equals(result)) {
            return;
        }
        if (result == null) {
            resetAttachment();
            return;
        }
        // A detached fragment, an event that could not be built from the URI, or a refused
        // startUpload all end in resetAttachment; only an accepted upload shows the preparing
        // state.
        final Context context = getContext();
        if (context != null) {
            final BucketUrlUploadGenerateEvent uploadEvent = isCamera ?
                    BucketUrlUploadGenerateEvent.fromCamera(context, result) :
                    BucketUrlUploadGenerateEvent.fromGallery(context, result);
            final boolean uploadEnqueued = uploadEvent != null && ChatController.getInstance().startUpload(uploadEvent);
            if (uploadEnqueued) {
                setAttachmentLoading(true, false);
                return;
            }
        }
        resetAttachment();
    }

    /**
     * Runs as a posted task that may execute after the view is gone, so the views are only touched
     * while the fragment is active.
     */
    private void onUploadFinished() {
        if (FragmentUtils.isActive(this)) {
            setAttachmentLoading(false, false);
        }
    }
    /**
     * Same guard as onUploadFinished, used after a failed upload.
     */
    private void onUploadAborted() {
        if (FragmentUtils.isActive(this)) {
            setAttachmentLoading(false, false);
        }
    }

    private void showAttachmentError(int errorCode) {
        // Returns silently when the fragment is not active, so callers can report errors without
        // checking state themselves.
        if (!FragmentUtils.isActive(this)) return;
        final Context context = requireContext();
        final Resources resources = getResources();
        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int backgroundColor = themeColor.getRegular(context),
                textColor = themeColor.getReverse(context);
        final String errorMessage;
        switch (errorCode) {
            case ERROR_LAUNCH:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_launch);
                break;
            case ERROR_CANCELLED:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_cancelled);
                break;
            case ERROR_TOO_LARGE:
                errorMessage = ThemeHelper.StringResources.getAttachmentTooLargeError(context);
                break;
            case ERROR_FORMAT:
                errorMessage = ThemeHelper.StringResources.getAttachmentFormatError(context);
                break;
            case ERROR_UPLOAD:
                errorMessage = ThemeHelper.StringResources.getAttachmentUploadError(context);
                break;
            case ERROR_GENERIC:
                errorMessage = ThemeHelper.StringResources.getMessageError(context);
                break;
            case ERROR_NOT_FOUND:
            default:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
                break;
        }
        // Anchored to the attachment button and tinted with the theme's regular and reverse
        // colours.
        final Snackbar snackBar = Snackbar.make(
                attachmentButton,
                errorMessage,
                Snackbar.LENGTH_LONG
        );
        snackBar.setBackgroundTint(backgroundColor);
        snackBar.setTextColor(textColor);
        snackBar.show();
    }

    private void setAttachmentLoading(boolean loading, boolean inFlight) {
        // Uses requireContext, so callers must hold an attached fragment. For example (true, true)
        // shows the uploading label, (true, false) the preparing label, and (false, any) just
        // swaps the button back in.
        final Context context = requireContext();
        final String progressLabel = inFlight ? ThemeHelper.StringResources.getAttachmentUploadingLabel(context) : ThemeHelper.StringResources.getAttachmentPreparingLabel(context);
        if (loading) {
            progressText.setText(progressLabel);
            attachmentProgress.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgress.setVisibility(View.GONE);
        }
    }

    private boolean isDebranding(SettingsEvent settings) {
        // Null settings count as branded, so the branding button is shown until settings say
        // otherwise.
        return settings != null && settings.hasPlugin(PluginType.DEBRANDING);
    }

    private void setupBranding(SettingsEvent settings) {
        if (isDebranding(settings)) {
            brandingButton.setVisibility(View.GONE);
        } else {
            final Context context = getContext();
            final SpannableStringBuilder brandingString = new SpannableStringBuilder(getString(R.string.crisp_sdk_branding));
            // Fixed character ranges of the localized branding string are styled: 15 to 21 in bold
            // and, when a context exists, 10 to 15 replaced by the branding icon.
            brandingString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 15, 21, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (context != null) {
                final Drawable icon = context.getDrawable(R.drawable.crisp_sdk_branding);
                // ImageSpan draws with the drawable's bounds, so they are set to its intrinsic
                // size first.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                brandingString.setSpan(new ImageSpan(icon), 10, 15, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            brandingButton.setText(brandingString);
            brandingButton.setVisibility(View.VISIBLE);
        }
    }

    private void onBrandingClick(View view) {
        openBranding();
    }

    private void openBranding() {
        final Context context = getContext();
        final SettingsEvent settings = AppComponents.getInstance().getSettingsEvent();
        // Without a context or cached settings the URL cannot be built, so the click does nothing.
        if (context == null || settings == null) {
            return;
        }
        final String website = settings.getWebsite();
        final String locale = settings.getLocale();
        final List<String> languages = SdkUtils.getLocaleTags(true);
        String language = null;
        ListIterator<String> iterator = languages.listIterator();
        // Stops at the first device locale tag in SUPPORTED_LANGUAGES; for tags ["it", "de",
        // "en"], "it" is skipped and "de" is chosen, and tags with none of them fall back to "en".
        while (language == null && iterator.hasNext()) {
            String lang = iterator.next();
            if (SUPPORTED_LANGUAGES.contains(lang)) {
                language = lang;
            }
        }
        if (language == null) {
            language = SUPPORTED_LANGUAGES.get(0);
        }
        final String url = getString(R.string.crisp_sdk_branding_url, language, website, locale);
        BrowserUtils.openUrl(context, url);
    }

    private void onFeedbackToggled(CompoundButton button, boolean checked) {
        // Same one-shot handling as onSmileyToggled; a user tap asks ChatController to toggle the
        // feedback form.
        if (suppressCheckEvents) {
            suppressCheckEvents = false;
        } else {
            ChatController.getInstance().toggleFeedback(true);
        }
    }

    private boolean hasPendingUpload() {
        // Any stored pending upload counts, whether or not its URL has arrived; isInputAllowed
        // uses this to lock the bar during uploads.
        return AppComponents.getInstance().getPendingUpload() != null;
    }

    final void applyTheme(SettingsEvent settings) {
        // Called with null from onCreateView, which falls back to cached settings; requireContext
        // means it needs an attached fragment.
        final Context context = requireContext();
        final AppComponents components = AppComponents.getInstance();
        if (settings == null) {
            settings = components.getSettingsEvent();
        }
        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int regular = themeColor.getRegular(context),
                base100 = themeColor.getShade100(context),
                reverse = themeColor.getReverse(context),
                feedbackChecked = context.getResources().getColor(R.color.crisp_sdk_chat_form_feedback_checked);
        ViewTintUtils.setCursorColor(inputLayout, regular);
        ViewTintUtils.setSelectHandleColor(input, regular);
        input.setHighlightColor(base100);
        // The hint text depends on whether canShowFeedback passes for these settings.
        input.setHint(ThemeHelper.StringResources.getComposeHint(context, canShowFeedback(settings)));
        sendButton.setBackgroundTintList(ColorUtils.toColorStateList(regular));
        sendButton.setIconTint(ColorUtils.toColorStateList(reverse));
        final String sendLabel = ThemeHelper.StringResources.getSendLabel(context);
        sendButton.setContentDescription(sendLabel);
        TooltipCompat.setTooltipText(sendButton, sendLabel);
        final String smileyLabel = ThemeHelper.StringResources.getSmileyLabel(context);
        smileyButton.setButtonTintList(ThemeHelper.ThemeColor.getCheckableIconTint(context, regular));
        smileyButton.setContentDescription(smileyLabel);
        TooltipCompat.setTooltipText(smileyButton, smileyLabel);
        final String attachmentLabel = ThemeHelper.StringResources.getAttachmentLabel(context);
        attachmentButton.setContentDescription(attachmentLabel);
        TooltipCompat.setTooltipText(attachmentButton, attachmentLabel);
        // Attachments are hidden entirely when settings are missing or do not enable them.
        attachmentLayout.setVisibility(isAttachmentAllowed(settings) ? View.VISIBLE : View.GONE);
        progressIndicator.setIndicatorColor(regular);
        progressIndicator.setTrackColor(ColorUtils.withAlpha(regular, 0.2F));
        progressText.setTextColor(regular);
        final String feedbackLabel = ThemeHelper.StringResources.getFeedbackLabel(context);
        feedbackButton.setButtonTintList(ThemeHelper.ThemeColor.getCheckableIconTint(context, feedbackChecked));
        feedbackButton.setContentDescription(feedbackLabel);
        TooltipCompat.setTooltipText(feedbackButton, feedbackLabel);
        setupBranding(settings);
        // Theming ends by applying branding and the enabled, draft and feedback state from the
        // current session.
        updateViews(settings, components.getSessionJoinedEvent());
    }

    private void updateViews(SettingsEvent settings, SessionJoinedEvent session) {
        // Input state is recomputed from settings, session and the pending upload on every call.
        setInputEnabled(isInputAllowed(settings, session));
        prefillDraft(session);
        feedbackButton.setVisibility(isFeedbackEnabled(session) ? View.VISIBLE : View.GONE);
    }

    private boolean canShowFeedback(SettingsEvent settings) {
        // Null settings return false, so isInputAllowed keeps the bar disabled until settings are
        // known.
        return settings != null && !settings.isLocked() && !settings.isDisabled();
    }

    private boolean isAttachmentAllowed(SettingsEvent settings) {
        return settings != null && settings.settings.attachmentsEnabled;
    }

    private boolean isInputAllowed(SettingsEvent settings, SessionJoinedEvent session) {
        // Input needs settings that are neither locked nor disabled, a session that is not blocked
        // and no pending upload; a null session counts as not blocked.
        return canShowFeedback(settings)
                && !isRestricted(session)
                && !hasPendingUpload();
    }

    private boolean isFeedbackEnabled(SessionJoinedEvent session) {
        // A null session hides the feedback button.
        return session != null && session.getState().isFeedbackEnabled();
    }

    private boolean isRestricted(SessionJoinedEvent session) {
        return session != null && session.isBlocked();
    }

    private void prefillDraft(SessionJoinedEvent session) {
        final Editable inputText = input.getText();
        final String currentText = inputText != null ? inputText.toString() : "";
        final String draftText = session != null ? session.getState().getDraft() : null;
        // The draft fills only an empty input, so typed text is never overwritten; an empty draft
        // also leaves the input unchanged.
        if (currentText.isEmpty() && draftText != null && !draftText.equals(currentText)) {
            input.setText(draftText);
        }
    }

    void setFeedbackChecked(boolean checked) {
        // The flag is raised before setChecked so onFeedbackToggled treats the resulting callback
        // as programmatic.
        suppressCheckEvents = true;
        feedbackButton.setChecked(checked);
    }

    void setSmileyChecked(boolean checked) {
        // Same flag handling as setFeedbackChecked, for the smiley button.
        suppressCheckEvents = true;
        smileyButton.setChecked(checked);
    }

    private void setInputEnabled(boolean enabled) {
        input.setEnabled(enabled);
        // The send button also needs the watcher's own state, so enabling the bar never enables
        // send on its own; textWatcher must already exist, which setupListeners guarantees before
        // applyTheme runs.
        sendButton.setEnabled(enabled && textWatcher.canSend());
        smileyButton.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        feedbackButton.setEnabled(enabled);
        // The whole bar, branding included, is dimmed to a quarter opacity while disabled.
        rootLayout.setAlpha(enabled ? 1.0F : 0.25F);
    }

    private void insertNewline() {
        final Editable text = input.getText();
        if (text != null) {
            // Replaces the current selection, so with a range selected the selected text is
            // swapped for the newline; with a plain cursor both ends match and it just inserts.
            text.replace(input.getSelectionStart(), input.getSelectionEnd(), "\n");
        }
    }
}
