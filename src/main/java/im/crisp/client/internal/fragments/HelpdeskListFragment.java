/*
 * Lists helpdesk articles and runs debounced searches. Each text change, IME search action or
 * Enter key cancels the pending task and schedules a new one on a Timer 200 ms later. When the
 * task fires on the timer thread, it posts the progress indicator to the UI thread, stores its
 * query as searchQuery and asks ChatController to search. searchQuery is saved across recreation
 * and written back into the input on resume. A click on an article asks the parent
 * HelpdeskFragment to show it, and updateSuggestion shows a completion hint built from the typed
 * text.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import im.crisp.client.R;
import im.crisp.client.internal.helpdesk.HelpdeskArticleAdapter;
import im.crisp.client.internal.helpdesk.HelpdeskArticleViewHolder;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.y.SpacingItemDecoration;
import im.crisp.client.internal.event.StateEvent.Article;
import im.crisp.client.internal.z.EdgeEffectColorFactory;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ViewTintUtils;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class HelpdeskListFragment extends Fragment implements HelpdeskArticleViewHolder.ArticleClickListener {
    /**
     * Debounce window: a task runs only if no newer input arrives within 200 ms, because each new
     * schedule cancels the previous task.
     */
    private static final int SEARCH_DELAY_MS = 200;

    private static final String STATE_SEARCH_QUERY = "im.crisp.client.internal.ui.fragment.STATE_SEARCH_QUERY";

    @NonNull
    private final Timer searchTimer = new Timer();

    HelpdeskArticleAdapter adapter;

    /**
     * Written by the search task on the timer thread and read on the UI thread.
     */
    private volatile String searchQuery = "";

    private TimerTask searchTask;

    /**
     * Forces one search on the first resume even though the empty field matches the empty query,
     * which loads the initial results.
     */
    private boolean initialSearchPending = true;

    RecyclerView resultsList;

    MaterialTextView noResultsText;

    private CircularProgressIndicator searchProgress;

    private MaterialTextView suggestText;

    private TextInputLayout searchLayout;

    private TextInputEditText searchInput;

    private final ChatController.ChatEventListener dataListener = new HelpdeskListEventListener(this);

    // region Lifecycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A new adapter on each attach, with this fragment as the article click listener, so it
        // exists before onCreateView binds it.
        adapter = new HelpdeskArticleAdapter(this);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle state
    ) {
        final View rootView = inflater.inflate(
            R.layout.crisp_sdk_fragment_helpdesk_list, container, false
        );

        resultsList = rootView.findViewById(R.id.crisp_sdk_helpdesk_results);
        resultsList.setAdapter(adapter);
        resultsList.addItemDecoration(new SpacingItemDecoration(
                requireContext(),
                1,
                9
        ));

        noResultsText = rootView.findViewById(R.id.crisp_sdk_helpdesk_noresults);
        searchProgress = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_progress);
        suggestText = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        searchLayout = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_layout);
        searchInput = rootView.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);

        applyTheme(requireContext());
        setupSearchInput();

        // After recreation the saved query replaces the empty default; onResume then sees it
        // differ from the field and replays it.
        if (state != null) {
            searchQuery = state.getString(STATE_SEARCH_QUERY);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The timer's thread ends with the fragment.
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(dataListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(dataListener);

        Editable text = searchInput.getText();
        String query = (text != null ? text.toString() : "");

        // Searches when the stored query differs from the field text (for example after
        // recreation, when the field is empty) or on the first resume. Passing false also writes
        // the query into the field.
        if (!searchQuery.equals(query) || initialSearchPending) {
            performSearch(searchQuery, false); // restore results
            initialSearchPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle state) {
        super.onSaveInstanceState(state);

        // Stores the last query a task actually ran with, not necessarily the text still waiting
        // in the field.
        state.putString(STATE_SEARCH_QUERY, searchQuery);
    }

    // endregion

    // region Commands

    final void setSearchQuery(final String query) {
        // Called on the timer thread by SearchTask; the field is volatile, so the UI thread's
        // TextWatcher and onResume read the new value.
        searchQuery = query;
    }

    final void updateSuggestion(final String suggestedQuery) {
        // A null suggestion counts as length 0, which hides the hint.
        int suggestedLength = suggestedQuery != null ? suggestedQuery.length() : 0;

        Editable typedText = searchInput.getText();
        String typedQuery = (typedText != null
                ? typedText.toString()
                : ""
        );
        int typedLength = typedQuery.length();

        // Complete the typed query with the rest of {@code suggestedQuery};
        // Show the suggestion only when {@code suggestedQuery} has enough characters.
        if (suggestedLength >= 2) {
            String suggestedText;
            // Example: typed "pa" and suggested "password" gives "pa" + "ssword" = "password" as
            // the hint. When the suggestion is no longer than the typed text, the hint is just the
            // typed text.
            if (suggestedLength > typedLength) {
                String suggestedFragment = suggestedQuery.substring(typedLength);
                suggestedText = new StringBuilder(typedQuery)
                        .append(suggestedFragment)
                        .toString();
            } else {
                suggestedText = typedQuery;
            }

            suggestText.setHint(suggestedText);
            suggestText.setVisibility(View.VISIBLE);
        } else {
            // Suggestions shorter than 2 characters clear the hint and hide the view.
            suggestText.setHint("");
            suggestText.setVisibility(View.GONE);
        }
    }

    // endregion

    // region UI

    private void applyTheme(final Context context) {
        final ThemeHelper.ThemeColor colors = ThemeHelper.ThemeColor.getThemeColor();
        final int themeColor = colors.getRegular(context);
        final int highlightColor = colors.getShade100(context);

        resultsList.setEdgeEffectFactory(new EdgeEffectColorFactory(context));

        searchProgress.setIndicatorColor(themeColor);
        // The track is the theme colour at 0.2 alpha, so the ring stands out against a faint track
        // of the same hue.
        searchProgress.setTrackColor(ColorUtils.withAlpha(themeColor, 0.2f));

        searchInput.setHighlightColor(highlightColor);

        ViewTintUtils.setSelectHandleColor(searchInput, themeColor);
        ViewTintUtils.setCursorColor(searchLayout, themeColor);

        searchInput.setHint(ThemeHelper.StringResources.getHelpdeskSearchHint(context));
    }

    /**
     * Hide indication of a search in progress
     */
    final void hideSearchProgress() {
        // The progress indicator and the search start icon swap places, so only one shows at a
        // time.
        searchProgress.setVisibility(View.GONE);
        searchLayout.setStartIconVisible(true);
    }

    /**
     * Show indication of a search in progress
     */
    final void showSearchProgress() {
        searchLayout.setStartIconVisible(false);
        searchProgress.setVisibility(View.VISIBLE);
    }

    private void setupSearchInput() {
        searchInput.addTextChangedListener(new TextWatcher() {
            // Full text before and after each edit, captured so that afterTextChanged can compare
            // them.
            String before;

            String changed;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skip when the text did not change or matches the current query
                boolean callbackSkipEnabled =
                        changed.equals(before) || changed.equals(searchQuery);
                // For example, when performSearch writes searchQuery back into the field, the new
                // text equals searchQuery and no second search is scheduled.
                if (!callbackSkipEnabled) {
                    scheduleSearch(s.toString());
                }
            }
        });


        searchInput.setOnEditorActionListener(this::onEditorAction);
        searchInput.setOnKeyListener(this::onKey);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME search action searches even if the text did not change; returning true consumes
        // the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Editable text = searchInput.getText();
            scheduleSearch(text != null ? text.toString() : "");
            return true;
        }
        return false;
    }

    private boolean onKey(View view, int keyCode, KeyEvent event) {
        // Reacts only to key-down of Enter while the soft keyboard is shown; returning false lets
        // the key still reach the field.
        if (KeyboardUtils.isKeyboardShown(view) && event != null &&
                keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            Editable text = searchInput.getText();
            scheduleSearch(text != null ? text.toString() : "");
        }
        return false;
    }

    // endregion

    // region Search

    @Override
    public void onArticleClick(final Article article) {
        final Fragment parent = getParentFragment();
        // Does nothing unless nested in a HelpdeskFragment, which switches its children to the
        // detail page.
        if (parent instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parent).showArticle(article);
        }
    }

    private void scheduleSearch(@Nullable final String query) {
        performSearch(query, true);
    }

    /**
     * Cancel the old search task
     * Schedule a new one
     *
     * @param fromSearchField whether the query comes from the search field;
     *                         if not, the query is put into the field
     */
    private void performSearch(@Nullable final String query, boolean fromSearchField) {
        // Cancelling the previous task means only the last of several rapid inputs reaches
        // searchHelpdesk.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }

        searchTask = new SearchTask(this, query);
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);
        if (!fromSearchField) {
            // setText triggers the TextWatcher, whose skip check keeps this from scheduling a
            // second search when the text equals searchQuery.
            searchInput.setText(query);
        }
        // The hint is recomputed right away from the new query, without waiting for the delayed
        // search.
        updateSuggestion(query);
    }

    /**
     * Static, so it holds the fragment only through its own field, and each instance carries the
     * query it was scheduled with.
     */
    private static class SearchTask extends TimerTask {
        @NonNull final HelpdeskListFragment fragment;

        @Nullable final String query;

        // region Lifecycle

        private SearchTask(
                @NonNull HelpdeskListFragment fragment,
                @Nullable String query
        ) {
            this.fragment = fragment;
            this.query = query;
        }

        // endregion

        // region Commands

        @Override
        public void run() {
            // run executes on the timer thread, so the view change is posted to the UI thread; the
            // query update and the search request are made directly from the timer thread.
            ThreadUtils.post(this::showProgress);
            fragment.setSearchQuery(query);
            ChatController.getInstance().searchHelpdesk(query);
        }

        private void showProgress() {
            fragment.showSearchProgress();
        }

        // endregion
    }

    // endregion
}
