/*
 * Turns chat events into changes on a ChatContainerFragment. Game and web-view events switch the
 * container's main content through its own show methods. Feedback, the media picker and channels
 * are added as overlays into the chat placeholder under fixed tags, and are removed by the same
 * tags. The gallery is shown as a dialog, and the helpdesk is added once and then reused. Every
 * change goes through manager(), which gives null while the fragment is inactive or its state is
 * saved, so events arriving then are dropped, not applied later.
 */
package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.gallery.GalleryDialogFragment;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.util.FragmentUtils;

import java.util.List;

/**
 * Shows on a {@link ChatContainerFragment} what the chat asks for: the game, a page inside the
 * chat, the rating card, the smiley and GIF picker, the image gallery, the contact channels and
 * the helpdesk, and takes each away again.
 */
final class ContainerEventListener implements ChatController.ChatEventListener {
    /**
     * Each overlay or dialog is added to the child manager under one of these tags, and the show,
     * close and remove paths look it up by the same tag, so renaming one here changes both sides
     * at once.
     */
    private static final String TAG_FEEDBACK = "im.crisp.client.chat.feedback";
    private static final String TAG_MEDIA = "im.crisp.client.chat.media";
    private static final String TAG_GALLERY = "im.crisp.client.chat.gallery";
    private static final String TAG_CHANNELS = "im.crisp.client.chat.channels";
    private static final String TAG_HELPDESK = "im.crisp.client.chat.helpdesk";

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
        // Only the URL is handed to the container; the title plays no part in what is shown.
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
        // A gallery already found under its tag is kept, so a second request does not stack
        // another dialog on top.
        if (manager == null || manager.findFragmentByTag(TAG_GALLERY) != null) return;
        GalleryDialogFragment.newInstance(params).show(manager, TAG_GALLERY);
    }

    @Override
    public void onGalleryClosed() {
        FragmentManager manager = manager();
        Fragment gallery = manager != null ? manager.findFragmentByTag(TAG_GALLERY) : null;
        // The instanceof test also fails for a null manager or a missing gallery, so a close with
        // nothing open does nothing.
        if (gallery instanceof DialogFragment) ((DialogFragment) gallery).dismiss();
    }

    @Override
    public void onChannelItems(@NonNull List<ChannelItem> chatChannels) {
        showOverlay(TAG_CHANNELS, new ChannelsFragment(chatChannels));
    }

    @Override
    public void onChannelsClosed() {
        removeOverlay(TAG_CHANNELS);
    }

    @Override
    public void onHelpdeskOpened() {
        showHelpdesk(null);
    }

    @Override
    public void onArticle(@NonNull StateEvent.Article article) {
        showHelpdesk(article);
    }

    /**
     * Opens the helpdesk over the chat, on its list or on the article given.
     */
    private void showHelpdesk(@Nullable StateEvent.Article article) {
        FragmentManager manager = manager();
        if (manager == null) return;
        // commitNow runs the add at once, so the lookup just below already finds the new helpdesk
        // and can give it the article in the same call; a queued commit() would leave that lookup
        // returning null.
        if (manager.findFragmentByTag(TAG_HELPDESK) == null) {
            manager.beginTransaction().add(R.id.crisp_sdk_fragment_chat_placeholder, new HelpdeskFragment(), TAG_HELPDESK).commitNow();
        }
        Fragment helpdesk = manager.findFragmentByTag(TAG_HELPDESK);
        // With no article the helpdesk stays where it is, whether it was just added or was already
        // open.
        if (article != null && helpdesk instanceof HelpdeskFragment) ((HelpdeskFragment) helpdesk).showArticle(article);
    }

    private FragmentManager manager() {
        // Committing a transaction after the state is saved throws, so this returns null then, and
        // every caller reads null as "skip this event".
        if (!FragmentUtils.isActive(fragment)) return null;
        FragmentManager manager = fragment.getChildFragmentManager();
        return manager.isStateSaved() ? null : manager;
    }

    private void showOverlay(String tag, Fragment overlay) {
        FragmentManager manager = manager();
        if (manager == null || manager.findFragmentByTag(tag) != null) return;
        // add() puts the overlay over the chat without removing it, so removing the overlay by its
        // tag shows the chat again.
        manager.beginTransaction().add(R.id.crisp_sdk_fragment_chat_placeholder, overlay, tag).commit();
    }

    private void removeOverlay(String tag) {
        FragmentManager manager = manager();
        Fragment overlay = manager != null ? manager.findFragmentByTag(tag) : null;
        // overlay is only non-null when manager is, so the transaction is begun only on a real
        // manager; a missing overlay is a no-op.
        if (overlay != null) manager.beginTransaction().remove(overlay).commit();
    }
}
