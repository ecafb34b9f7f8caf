package im.crisp.client.internal.fragments;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.util.FragmentUtils;

import java.util.List;

/**
 * Opens and closes what a {@link ChatContainerFragment} shows over or instead of the chat when the
 * controller asks: the media picker, the rating card, the contact channels, the helpdesk, the
 * image gallery, the game and an in-chat web page.
 */
final class ChatContainerListener implements ChatController.ChatEventListener {
    private final ChatContainerFragment fragment;

    ChatContainerListener(@NonNull ChatContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMediaPickerVisible(boolean visible) {
        if (!FragmentUtils.isActive(fragment)) return;
        if (visible) {
            fragment.showOverlay(ChatContainerFragment.TAG_MEDIA, new MediaFragment());
        } else {
            fragment.removeOverlay(ChatContainerFragment.TAG_MEDIA);
        }
    }

    @Override
    public void onFeedbackShown() {
        if (FragmentUtils.isActive(fragment)) fragment.showOverlay(ChatContainerFragment.TAG_FEEDBACK, new FeedbackFragment());
    }

    @Override
    public void onFeedbackHidden() {
        if (FragmentUtils.isActive(fragment)) fragment.removeOverlay(ChatContainerFragment.TAG_FEEDBACK);
    }

    @Override
    public void onChannelItems(@NonNull List<ChannelItem> chatChannels) {
        if (FragmentUtils.isActive(fragment)) fragment.showOverlay(ChatContainerFragment.TAG_CHANNELS, new ChannelsFragment(chatChannels));
    }

    @Override
    public void onChannelsClosed() {
        if (FragmentUtils.isActive(fragment)) fragment.removeOverlay(ChatContainerFragment.TAG_CHANNELS);
    }

    @Override
    public void onHelpdeskOpened() {
        if (FragmentUtils.isActive(fragment)) fragment.showHelpdesk(null);
    }

    @Override
    public void onArticle(@NonNull StateEvent.Article article) {
        if (FragmentUtils.isActive(fragment)) fragment.showHelpdesk(article);
    }

    @Override
    public void onAttachmentMessageParams(@NonNull AttachmentMessageParams params) {
        if (FragmentUtils.isActive(fragment)) fragment.showGallery(params);
    }

    @Override
    public void onGalleryClosed() {
        if (FragmentUtils.isActive(fragment)) fragment.removeOverlay(ChatContainerFragment.TAG_GALLERY);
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
}
