package im.crisp.client.internal.fragments;

import android.text.Editable;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.upload.UploadAttachmentTask;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Keeps a {@link ComposeFragment} in step with the chat: clears the composer once its message is
 * sent, uploads a file once the service says where, types the smileys picked, shows the smiley
 * picker and feedback card states on their buttons, and re-themes on new settings.
 */
final class ComposeListener implements ChatController.ChatEventListener {
    private final ComposeFragment fragment;

    ComposeListener(@NonNull ComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMessageSent(@NonNull ChatMessage chatMessage) {
        if (fragment.pendingMessage == null || fragment.pendingMessage.getId() != chatMessage.getId()) return;
        fragment.pendingMessage = null;
        if (FragmentUtils.isActive(fragment)) fragment.input.setText("");
    }

    @Override
    public void onUploadUrlGenerated(@NonNull BucketUrlUploadGenerateEvent upload) {
        if (!FragmentUtils.isActive(fragment) || fragment.uploadTask != null) return;
        fragment.uploadTask = new UploadAttachmentTask(fragment.requireContext(), upload, fragment);
        fragment.uploadTask.start();
    }

    @Override
    public void onMediaPickerVisible(boolean visible) {
        if (FragmentUtils.isActive(fragment) && fragment.smileyButton.isChecked() != visible) {
            fragment.setSmileyChecked(visible);
        }
    }

    @Override
    public void onFeedbackShown() {
        if (FragmentUtils.isActive(fragment) && !fragment.feedbackButton.isChecked()) fragment.setFeedbackChecked(true);
    }

    @Override
    public void onFeedbackHidden() {
        if (FragmentUtils.isActive(fragment) && fragment.feedbackButton.isChecked()) fragment.setFeedbackChecked(false);
    }

    /**
     * A smiley picked in the media picker is typed where the cursor is.
     */
    @Override
    public void onSmiley(@NonNull Smiley smiley) {
        if (!FragmentUtils.isActive(fragment)) return;
        Editable text = fragment.input.getText();
        if (text == null) return;
        int start = Math.max(fragment.input.getSelectionStart(), 0);
        int end = Math.max(fragment.input.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), smiley.toText());
    }

    @Override
    public void onSettings(@NonNull SettingsEvent settings) {
        if (FragmentUtils.isActive(fragment)) fragment.applyTheme(settings);
    }

    @Override
    public void onSessionJoined(@NonNull SessionJoinedEvent event) {
        if (FragmentUtils.isActive(fragment)) fragment.applyTheme(null);
    }
}
