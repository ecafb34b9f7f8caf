/*
 * Media picker card with a two-button segmented toggle that switches between a smileys pane and a
 * GIF search pane. Both child fragments are added once into their own placeholders and stay
 * attached. Switching tabs only changes which placeholder is visible, based on currentTab.
 * Dismissing the card tells ChatController to hide the media picker.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;

public final class MediaFragment extends ElevatedCardFragment {
    /**
     * Starts on SMILEYS, matching the button checked in onCreateView.
     */
    private MediaTab currentTab = MediaTab.SMILEYS;

    private CrispSegmentedButton toggleButton;

    private MaterialButton smileysButton;

    private MaterialButton gifsButton;

    private FrameLayout smileysPlaceholder;

    private FrameLayout gifsPlaceholder;

    @Override
    public int getContentLayoutId() {
        return R.layout.crisp_sdk_fragment_media;
    }

    @Override
    public void onDismissRequested() {
        // Only clears the picker flag in ChatController; the card itself is not removed here.
        ChatController.getInstance().setMediaPickerVisible(false);
    }

    // region Lifecycle

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle state
    ) {
        // The views below are looked up in the root the superclass returns, which must contain the
        // media layout.
        final View rootView = super.onCreateView(inflater, container, state);

        toggleButton = rootView.findViewById(R.id.crisp_sdk_media_toggle_button);
        smileysButton = rootView.findViewById(R.id.crisp_sdk_media_smileys_button);
        gifsButton = rootView.findViewById(R.id.crisp_sdk_media_gifs_button);
        smileysPlaceholder = rootView.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder);
        gifsPlaceholder = rootView.findViewById(R.id.crisp_sdk_fragment_gifs_placeholder);

        // Only on first creation; after recreation the child manager restores both panes, and
        // adding them again would duplicate them.
        if (state == null) {
            addTabFragments();
        }

        // The toggle listener is attached only afterwards, in setupOverlayClick, so this check
        // does not pass through onToggleChecked; updateTabVisibility applies currentTab directly.
        toggleButton.check(R.id.crisp_sdk_media_smileys_button);
        updateTabVisibility();
        applyButtonColors(requireContext());
        setupOverlayClick();

        return rootView;
    }

    @Override
    public void setupOverlayClick() {
        super.setupOverlayClick();
        // Extends the base overlay setup with the toggle listener; it needs toggleButton, so it
        // must run after the views are found.
        toggleButton.setOnButtonCheckedListener(this::onToggleChecked);
    }

    // endregion

    // region Listeners

    private void onToggleChecked(final int checkedId) {
        // Any other id leaves currentTab unchanged, and the visibility is reapplied as before.
        if (checkedId == R.id.crisp_sdk_media_smileys_button) {
            currentTab = MediaTab.SMILEYS;
        } else if (checkedId == R.id.crisp_sdk_media_gifs_button) {
            currentTab = MediaTab.GIFS;
        }
        updateTabVisibility();
    }

    // endregion

    // region Transactions

    private void addTabFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // commit is asynchronous, so the panes attach later, while placeholder visibility is set
        // right away in onCreateView.
        fragmentManager.beginTransaction()
                .add(R.id.crisp_sdk_fragment_smileys_placeholder, new SmileysFragment())
                .add(R.id.crisp_sdk_fragment_gifs_placeholder, new GifSearchFragment())
                .commit();
    }

    // endregion

    // region UI

    private void applyButtonColors(@NonNull final Context context) {
        final ColorStateList backgroundColor =
                ThemeHelper.ThemeColor.getSegmentedMediaBackgroundColor(context);
        final ColorStateList textColor =
                ThemeHelper.ThemeColor.getSegmentedMediaTextColor(context);

        smileysButton.setBackgroundTintList(backgroundColor);
        smileysButton.setTextColor(textColor);
        smileysButton.setText(ThemeHelper.StringResources.getMediaSmileysLabel(context));

        gifsButton.setBackgroundTintList(backgroundColor);
        gifsButton.setTextColor(textColor);
        gifsButton.setText(ThemeHelper.StringResources.getMediaGifsLabel(context));
    }

    private void updateTabVisibility() {
        // Exactly one placeholder is visible at a time; the hidden one uses GONE, so it takes no
        // space.
        switch (currentTab) {
            case SMILEYS:
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    // endregion

    public enum MediaTab {
        SMILEYS,
        GIFS
    }
}
