package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.gallery.GalleryDialogFragment;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * Shows on a {@link ChatContainerFragment} what the chat asks for: the game, a page inside the
 * chat, the rating card, the smiley and GIF picker and the image gallery, and takes each away
 * again.
 */
final class ContainerEventListener implements ChatController.ChatEventListener {
    private static final String TAG_FEEDBACK = "im.crisp.client.chat.feedback";
    private static final String TAG_MEDIA = "im.crisp.client.chat.media";
    private static final String TAG_GALLERY = "im.crisp.client.chat.gallery";

    private final ChatContainerFragment fragment;

    ContainerEventListener(@NonNull ChatContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGameStarted() {
        if (FragmentUtils.isActive(fragment)) fragment.showGameFragment();
    }

    @Override
    public void onGameStopped() {
        if (FragmentUtils.isActive(fragment)) fragment.showMainFragment();
    }

    @Override
    public void onContextChanged(@NonNull String contextUrl, @NonNull String contextTitle) {
        if (FragmentUtils.isActive(fragment)) fragment.showWebView(contextUrl);
    }

    @Override
    public void onWebViewClosed() {
        if (FragmentUtils.isActive(fragment)) fragment.showMainFragment();
    }

    @Override
    public void onFeedbackShown() {
        showOverlay(TAG_FEEDBACK, new FeedbackFragment());
    }

    @Override
    public void onFeedbackHidden() {
        removeOverlay(TAG_FEEDBACK);
    }

    @Override
    public void onMediaPickerVisible(boolean visible) {
        if (visible) {
            showOverlay(TAG_MEDIA, new MediaFragment());
        } else {
            removeOverlay(TAG_MEDIA);
        }
    }

    @Override
    public void onAttachmentMessageParams(@NonNull AttachmentMessageParams params) {
        FragmentManager manager = manager();
        if (manager == null || manager.findFragmentByTag(TAG_GALLERY) != null) return;
        GalleryDialogFragment.newInstance(params).show(manager, TAG_GALLERY);
    }

    @Override
    public void onGalleryClosed() {
        FragmentManager manager = manager();
        Fragment gallery = manager != null ? manager.findFragmentByTag(TAG_GALLERY) : null;
        if (gallery instanceof DialogFragment) ((DialogFragment) gallery).dismiss();
    }

    private FragmentManager manager() {
        if (!FragmentUtils.isActive(fragment)) return null;
        FragmentManager manager = fragment.getChildFragmentManager();
        return manager.isStateSaved() ? null : manager;
    }

    private void showOverlay(String tag, Fragment overlay) {
        FragmentManager manager = manager();
        if (manager == null || manager.findFragmentByTag(tag) != null) return;
        manager.beginTransaction().add(R.id.crisp_sdk_fragment_chat_placeholder, overlay, tag).commit();
    }

    private void removeOverlay(String tag) {
        FragmentManager manager = manager();
        Fragment overlay = manager != null ? manager.findFragmentByTag(tag) : null;
        if (overlay != null) manager.beginTransaction().remove(overlay).commit();
    }
}
