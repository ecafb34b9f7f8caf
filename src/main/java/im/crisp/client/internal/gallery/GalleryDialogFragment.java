/*
 * Shows the shared gallery attachments in a full-screen dialog, with a swipeable pager and overlay
 * buttons for previous, next, close, download and zoom reset. The start position is where the
 * given item sits in the shared list, or 0. A page change sets currentIndex first, then moves the
 * controls to that item's stored top margin and updates which buttons show. Image views report
 * per-item offsets and zoom starts back through the Listener callbacks. Zoom mode disables the
 * pager and shows only the zoom button until it is tapped. Every view field is set in
 * onCreateView, so the click handlers and callbacks rely on it having run.
 */
package im.crisp.client.internal.gallery;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.media.GalleryPagerAdapter;
import im.crisp.client.internal.zoom.ZoomableImageView;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ToggleableViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryDialogFragment extends DialogFragment implements ZoomableImageView.Listener {
    /**
     * Read from AppComponents when the fragment object is built, so a re-created fragment reads
     * the list again.
     */
    private final List<AttachmentMessageParams> items = AppComponents.getInstance().getGalleryItems();
    /**
     * One top offset per item, indexed like items and starting at zero, filled in later by
     * onOffsetChanged.
     */
    private final List<Integer> topMargins = new ArrayList<>(
            Collections.nCopies(items.size(), 0)
    );
    private int currentIndex;
    /**
     * Image currently being zoomed, or null; while non-null the pager is disabled and the controls
     * are hidden.
     */
    private ZoomableImageView selection;
    private ToggleableViewPager pager;
    private GalleryPagerAdapter adapter;
    private ViewGroup controls;
    private Button closeButton;
    private Button zoomButton;
    private Button previousButton;
    private Button nextButton;
    private Button downloadButton;

    /**
     * Public no-argument constructor for the framework to re-create the fragment; it opens on the
     * first item.
     */
    public GalleryDialogFragment() {
        this(null);
    }

    public static GalleryDialogFragment newInstance(AttachmentMessageParams param) {
        return new GalleryDialogFragment(param);
    }

    /**
     * indexOf matches by equals. A param found at position 2 gives currentIndex 2; a null or
     * absent param gives -1 and falls back to 0.
     */
    private GalleryDialogFragment(AttachmentMessageParams param) {
        int index = -1;
        if (param != null) {
            index = items.indexOf(param);
        }
        currentIndex = index != -1 ? index : 0;
    }

    private void setupListeners() {
        // With a single item there is no other page to select or swipe to, so no page listener is
        // attached.
        if (items.size() > 1) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // no-op
                }

                @Override
                public void onPageSelected(int position) {
                    // currentIndex is set first because applyTopMargin and updateControls both
                    // read it.
                    currentIndex = position;
                    applyTopMargin();
                    updateControls();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Controls hide while a page is dragged or settling and come back once the
                    // pager is idle; other states are ignored.
                    switch (state) {
                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_SETTLING:
                            hideControls();
                            break;

                        case ViewPager.SCROLL_STATE_IDLE:
                            showControls();
                    }
                }
            });
        }
        previousButton.setOnClickListener(this::onPreviousClick);
        nextButton.setOnClickListener(this::onNextClick);
        closeButton.setOnClickListener(GalleryDialogFragment::onCloseClick);
        downloadButton.setOnClickListener(this::onDownloadClick);
        zoomButton.setOnClickListener(this::onZoomClick);
    }

    private void onPreviousClick(View v) {
        // Only starts the animated move; currentIndex changes later in onPageSelected. The button
        // is hidden on the first page, so the index stays at 0 or above.
        pager.setCurrentItem(currentIndex - 1, true);
    }

    private void onNextClick(View v) {
        pager.setCurrentItem(currentIndex + 1, true);
    }

    private static void onCloseClick(View v) {
        ChatController.getInstance().closeGallery();
    }

    private void onDownloadClick(View v) {
        downloadImage();
    }

    private void onZoomClick(View v) {
        // Resets the zoomed image to its fitted scale, then leaves zoom mode, which re-enables the
        // pager and hides this button.
        selection.applyFitScale();
        updateSelection(null);
    }

    private void downloadImage() {
        // The item's name is both the notification title and the file name in the public Downloads
        // directory. The returned download id is not kept.
        final AttachmentMessageParams selectedItem = items.get(currentIndex);
        final Uri resource = Uri.parse(selectedItem.getUrl().toString());
        final String title = selectedItem.getName();
        final DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        final DownloadManager.Request downloadRequest = new DownloadManager.Request(resource);
        downloadRequest
                .setTitle(title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
        downloadRequest.allowScanningByMediaScanner();
        //noinspection ConstantConditions
        downloadManager.enqueue(downloadRequest);
    }

    private void applyTopMargin() {
        // Edits the controls' current layout params in place, so the controls must sit in a
        // FrameLayout or the cast fails.
        final FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) controls.getLayoutParams();
        frameLayoutParams.topMargin = topMargins.get(currentIndex);
    }

    /**
     * Example with 3 items: index 0 hides previous and shows next, index 2 hides next and shows
     * previous, index 1 shows both. With 1 item, index 0 takes the first branch and hides both.
     */
    private void updateControls() {
        if (currentIndex == 0) {
            previousButton.setVisibility(View.GONE);
            int visibility = items.size() > 1 ? View.VISIBLE : View.GONE;
            nextButton.setVisibility(visibility);
        } else if (currentIndex == items.size() - 1) {
            nextButton.setVisibility(View.GONE);
            int visibility = items.size() > 1 ? View.VISIBLE : View.GONE;
            previousButton.setVisibility(visibility);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        // Visibility is set only when it differs from the wanted state.
        if (controls.getVisibility() != View.GONE) {
            controls.setVisibility(View.GONE);
        }
    }

    private void showControls() {
        if (controls.getVisibility() != View.VISIBLE) {
            controls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The insets listener can run before onCreateView has built the pager, so both fields are
     * checked. Zoom mode is cleared before the current page is refreshed.
     */
    private void refreshPager() {
        if (pager != null && adapter != null) {
            updateSelection(null);
            adapter.refreshPage(pager, currentIndex);
        }
    }

    /**
     * A non-null view enters zoom mode: pager off, controls hidden, zoom button visible. Null
     * reverses all three.
     */
    private void updateSelection(ZoomableImageView imageView) {
        selection = imageView;
        int visibility;
        //noinspection ConstantConditions
        if (selection != null) {
            pager.setEnabled(false);
            hideControls();
            visibility = View.VISIBLE;
        } else {
            pager.setEnabled(true);
            showControls();
            visibility = View.GONE;
        }
        zoomButton.setVisibility(visibility);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set in onCreate, before the dialog is created, for the theme to apply.
        int styleId = ThemeHelper.getThemeId(requireContext());
        setStyle(DialogFragment.STYLE_NORMAL, styleId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set up.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is padded by the system bar and display cutout insets, and the pager is
        // refreshed after each change. The insets are returned unconsumed.
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_gallery, container, false);
        // Pad the view by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            // Inset type mask
            private final int insetTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                final Insets windowInsets = insets.getInsets(insetTypes);
                v.setPadding(windowInsets.left, windowInsets.top, windowInsets.right, windowInsets.bottom);
                refreshPager();
                return insets;
            }
        });
        final Context context = requireContext();
        // The pager is built in code and fills the placeholder.
        pager = new ToggleableViewPager(context);
        adapter = new GalleryPagerAdapter(context, items, this);
        pager.setAdapter(adapter);
        // The adapter is set first so the start position exists. Listeners are added only
        // afterwards, so this first selection does not reach onPageSelected.
        pager.setCurrentItem(currentIndex);
        FrameLayout pagerPlaceholder = view.findViewById(R.id.crisp_sdk_gallery_pager_placeholder);
        pagerPlaceholder.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controls = view.findViewById(R.id.crisp_sdk_gallery_controls);
        previousButton = view.findViewById(R.id.crisp_sdk_gallery_previous);
        downloadButton = view.findViewById(R.id.crisp_sdk_gallery_download);
        closeButton = view.findViewById(R.id.crisp_sdk_gallery_close);
        nextButton = view.findViewById(R.id.crisp_sdk_gallery_next);
        zoomButton = view.findViewById(R.id.crisp_sdk_gallery_zoom);
        // Called directly because the first selection is never reported through the page listener.
        updateControls();
        setupListeners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Done in onStart, when the dialog window exists, so the dialog fills the screen.
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
            }
        }
    }

    @Override
    public void onOffsetChanged(int id, int topOffset) {
        // The id is used as an index into topMargins. An offset for a page not shown is only
        // stored; for example, 40 reported for item 3 while item 1 is shown is applied once page 3
        // is selected.
        topMargins.set(id, topOffset);
        if (id == currentIndex) {
            applyTopMargin();
            showControls();
        }
    }

    @Override
    public void onZoomStarted(ZoomableImageView imageView) {
        updateSelection(imageView);
    }
}
