/*
 * Runs a GIF search screen inside the chat: a text field whose edits are debounced through a Timer
 * and sent to ChatController as GIF searches, and a centred Flexbox grid that shows the results.
 * Typing, the keyboard's search action and the Enter key all go through scheduleSearch, which
 * keeps at most one pending TimerTask. Results arrive through a listener registered only between
 * onResume and onPause, and are posted to showGifs. The hasLoadedResults flag, shared by
 * scheduleSearch, showGifs and onResume, makes a resume repeat the current search until its
 * results have been shown.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.gif.GifAdapter;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.events.AckEvent;
import im.crisp.client.internal.events.GifsSearchEvent;
import im.crisp.client.internal.events.NoticeEvent;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.GifItem;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ViewTintUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class GifSearchFragment extends Fragment {

    private static final String EMPTY_QUERY = "";

    /**
     * Debounce delay in milliseconds; a search is sent only if no newer edit arrives within this
     * window.
     */
    private static final int SEARCH_DELAY_MS = 100;

    /**
     * Current text of the search field, kept in sync by afterTextChanged and read by the timer
     * task when it fires.
     */
    private String query = EMPTY_QUERY;

    @Nullable
    private TextInputLayout searchLayout;

    @Nullable
    private TextInputEditText searchEditText;

    @Nullable
    TextView noResultsView;

    @Nullable
    RecyclerView gifsRecyclerView;

    @Nullable
    GifAdapter adapter;

    private boolean hasLoadedResults;

    @Nullable
    private TimerTask pendingSearch;

    /**
     * Runs every search task on one background thread; once cancelled in onDestroy it rejects new
     * tasks with IllegalStateException, so searches are scheduled only before that.
     */
    private final Timer search = new Timer();

    /**
     * A single instance, so the add in onResume and the remove in onPause act on the same object.
     */
    private final ChatController.ChatEventListener eventListener = new GifSearchEventListener();

    /**
     * Needs searchLayout and searchEditText, so it runs only after onCreateView has looked them
     * up.
     */
    private void bindListeners() {
        searchLayout.setStartIconOnClickListener(this::onStartIconClicked);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void afterTextChanged(final Editable text) {
                // The old length is taken before query is replaced, so updateSearchIcon can see
                // whether the field went from empty to non-empty or back.
                final int previousQueryLength = query.length();
                query = text.toString();
                final int queryLength = query.length();
                scheduleSearch();
                updateSearchIcon(previousQueryLength, queryLength);
            }
        });
        searchEditText.setOnEditorActionListener(this::onEditorAction);
        searchEditText.setOnKeyListener(this::onKeyPressed);
    }

    /**
     * Setting the text fires afterTextChanged, so clearing also schedules an empty-query search
     * and restores the search icon.
     */
    final void clearSearchText() {
        searchEditText.setText(EMPTY_QUERY);
    }

    // Debounces the search so only the latest query is sent after a short delay.
    private void scheduleSearch() {
        if (pendingSearch != null) {
            pendingSearch.cancel();
            pendingSearch = null;
        }

        // Until this search's results are shown, a resume searches again.
        hasLoadedResults = false;
        // The task reads the query field when it runs, not when it is made, so it sends the latest
        // text. Typing c, ca, cat within 100 ms each cancels the first two tasks and sends only
        // cat.
        pendingSearch = new TimerTask() {
            @Override
            public void run() {
                ChatController.getInstance().searchGifs(query);
            }
        };
        search.schedule(pendingSearch, SEARCH_DELAY_MS);
    }

    /**
     * Shows the GIFs found, or the no-result text when there are none.
     */
    private void showGifs(List<GifItem> items) {
        // A null adapter means the fragment has been detached; the activity check keeps results
        // that arrive late from touching views that are no longer shown.
        if (adapter == null || !FragmentUtils.isActive(this)) return;
        hasLoadedResults = true;
        adapter.setItems(items);
        // The two views always take opposite visibilities, so exactly one of the list and the
        // no-results text is shown.
        noResultsView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        gifsRecyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void applyTheme() {
        final Context context = requireContext();
        // Highlight and handle colours come from the theme's regular and shade-100 tones, so the
        // field follows the chat's theme colour.
        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int colorRegular = themeColor.getRegular(context);
        final int colorShade100 = themeColor.getShade100(context);

        ViewTintUtils.setCursorColor(searchLayout, colorRegular);
        ViewTintUtils.setSelectHandleColor(searchEditText, colorRegular);
        searchEditText.setHighlightColor(colorShade100);
        searchEditText.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        searchEditText.setHint(ThemeHelper.StringResources.getSearchHint(context));
        noResultsView.setText(ThemeHelper.StringResources.getNoResultsText(context));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A new adapter is made on each attach because onDetach drops the old one.
        adapter = new GifAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_gifs, container, false);

        searchLayout = view.findViewById(R.id.crisp_sdk_gifs_search_layout);
        searchEditText = view.findViewById(R.id.crisp_sdk_gifs_search_edittext);
        noResultsView = view.findViewById(R.id.crisp_sdk_gifs_noresults);
        gifsRecyclerView = view.findViewById(R.id.crisp_sdk_gifs_recycler);

        // The cast requires the recycler's layout in the XML to set a FlexboxLayoutManager; any
        // other manager throws ClassCastException here.
        final FlexboxLayoutManager flexboxLayoutManager =
                (FlexboxLayoutManager) gifsRecyclerView.getLayoutManager();
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);

        gifsRecyclerView.setAdapter(adapter);

        // Theme and listeners are applied after every view reference is set, since both
        // dereference those fields.
        applyTheme();
        bindListeners();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (gifsRecyclerView != null) {
            // Unhooking the adapter first means the recycler, if kept, holds no reference to an
            // adapter about to be dropped.
            gifsRecyclerView.setAdapter(null);
        }
        adapter = null;
    }

    @Override
    public void onDestroy() {
        // The timer's thread ends with the fragment.
        search.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // While paused, no listener is registered, so results arriving then are dropped. The
        // resume check below makes up for this.
        ChatController.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so results are only handled while the fragment
        // is resumed.
        ChatController.getInstance().addListener(eventListener);

        // The flag is set only when the latest search's results are shown, so a resume re-runs the
        // current search until they have been delivered. On first open that query is the empty
        // string.
        if (!hasLoadedResults) {
            scheduleSearch();
        }
    }

    private void onStartIconClicked(final View v) {
        clearSearchText();
    }

    /**
     * Only the keyboard's search action triggers an immediate reschedule; returning true consumes
     * it, while other actions fall through to default handling.
     */
    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            scheduleSearch();
            return true;
        }
        return false;
    }

    private boolean onKeyPressed(final View v, final int keyCode, final KeyEvent event) {
        // Key events can arrive without a KeyEvent, and such calls are left unhandled.
        if (event == null) {
            return false;
        }
        // Only the ACTION_DOWN half of an Enter press searches, so one press schedules one search
        // rather than two.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            scheduleSearch();
            return true;
        }
        return false;
    }

    private void updateSearchIcon(final int previousQueryLength, final int queryLength) {
        // Equal lengths mean the field stayed empty or stayed non-empty: cat becoming cap keeps
        // the clear icon, so no drawable is reloaded. Going from a to an empty field changes
        // length 1 to 0 and shows the search icon.
        if (previousQueryLength == queryLength) {
            return;
        }

        final Resources resources = getResources();
        final Drawable iconStart;

        if (queryLength > 0) {
            // With text present the start icon becomes a clear button, whose click goes to
            // onStartIconClicked and empties the field.
            iconStart = ResourcesCompat.getDrawable(resources, R.drawable.crisp_sdk_textfield_starticon_clear, null);
        } else {
            iconStart = ResourcesCompat.getDrawable(resources, R.drawable.crisp_sdk_textfield_starticon_search_gif, null);
        }
        searchLayout.setStartIconDrawable(iconStart);
    }

    /**
     * Only the GIF search results and a GIF selection act; other chat events keep their no-op defaults.
     */
    class GifSearchEventListener implements ChatController.ChatEventListener {

        @Override
        public void onGifsSearch(@NonNull GifsSearchEvent gifs) {
            // Items are read on the calling thread and handed to ThreadUtils.post, so views are
            // touched only inside the posted runnable.
            final List<GifItem> items = gifs.getItems();
            ThreadUtils.post(() -> showGifs(items));

        }

        @Override
        public void onGifItem(@NonNull GifItem gif) {
            // Picking a GIF resets the field, which also starts a fresh empty-query search for the
            // next use.
            clearSearchText();
        }
    }
}
