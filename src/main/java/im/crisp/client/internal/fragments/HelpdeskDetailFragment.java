/*
 * Shows one helpdesk article: a header with an optional category and the title, and a WebView that
 * loads a compact reader page. The page URL is built from the settings' helpdesk URL plus the
 * article's locale and slug. The article comes from the constructor or setArticle and is saved in
 * the instance state. resolveUrls must run before renderArticle, because rendering reads
 * readerUrl. Links to the same article stay in the WebView, while other links and the open button
 * go to the external browser. Both back paths ask the parent HelpdeskFragment to show the list,
 * and the chat listener is registered only while the fragment is resumed.
 */
package im.crisp.client.internal.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.event.StateEvent.Article;
import im.crisp.client.internal.z.BundleUtils;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.BrowserUtils;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;

import androidx.appcompat.widget.TooltipCompat;

public final class HelpdeskDetailFragment extends Fragment {
    /**
     * Bundle key under which the current article is saved and then restored in onCreateView.
     */
    private static final String STATE_ARTICLE = "im.crisp.client.internal.ui.fragment.HelpdeskDetailFragment.STATE_ARTICLE";

    /**
     * Enabled from the start, so while it is registered with the activity's dispatcher it takes
     * every back press and sends it to the parent instead of the default back behaviour.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackPressedInternal();
        }
    };

    /**
     * Added in onResume and removed in onPause, so chat events reach this fragment only while it
     * is in the foreground.
     */
    private final ChatController.ChatEventListener listener = new HelpdeskDetailEventListener(this);

    /**
     * Null after the no-arg constructor; resolveUrls and renderArticle dereference it, so an
     * article must be present by the time the view is created or setArticle runs.
     */
    private Article article;

    /**
     * Prefix that decides which links stay inside the WebView; stays null until resolveUrls finds
     * a helpdesk URL in the settings.
     */
    private String baseUrl;

    /**
     * Full article page, opened in the external browser by the open button.
     */
    private String articleUrl;

    /**
     * Compact reader page loaded in the WebView; while it is null, renderArticle loads nothing.
     */
    private String readerUrl;

    private MaterialButton backButton;

    private LinearLayout categoryLayout;

    private MaterialTextView categoryText;

    private MaterialTextView titleText;

    private WebView webView;

    private Button openButton;

    private LinearProgressIndicator progressIndicator;

    public HelpdeskDetailFragment() {
    }

    /**
     * Used when HelpdeskFragment adds a new detail page; after recreation the no-arg constructor
     * runs and the article comes back from saved state instead.
     */
    public HelpdeskDetailFragment(@Nullable final Article article) {
        this.article = article;
    }

    // region Lifecycle

    @Override
    public void onCreate(@Nullable final Bundle state) {
        super.onCreate(state);

        // Register back button listener
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Set animations
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, true));
        // Shared-axis Z transitions: forward when entering, backward when exiting.
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, false));
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle state
    ) {
        final View rootView = inflater.inflate(
            R.layout.crisp_sdk_fragment_helpdesk_detail, container, false
        );

        backButton = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_back);
        categoryLayout = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_category);
        categoryText = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_category_text);
        titleText = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_title);
        openButton = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_open);
        progressIndicator = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_progress);
        webView = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_web);

        // Setup WebView
        webView.getSettings().setJavaScriptEnabled(true);

        // The saved article replaces the field, since a recreated instance starts from the no-arg
        // constructor with article null.
        if (state != null) {
            article = BundleUtils.getParcelable(
                state,
                STATE_ARTICLE,
                Article.class
            );
        }

        // URLs are resolved first because renderArticle loads readerUrl, and the WebViewClient is
        // bound before the first load so the progress callbacks see that page start.
        resolveUrls();
        bindListeners();
        applyTheme(requireContext());
        renderArticle();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaches the back callback from the dispatcher when the fragment is destroyed.
        backCallback.remove();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(listener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(listener);
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable(STATE_ARTICLE, article);
    }

    // endregion

    // region Public API

    public void setArticle(@Nullable final Article article) {
        // Used on a detail fragment that is reused: it recomputes the URLs for the new locale and
        // slug, then refreshes the header and reloads the page. The view must already exist.
        this.article = article;
        resolveUrls();
        renderArticle();
    }

    // endregion

    // region Helpers

    private void applyTheme(final Context context) {
        // The back button takes the theme colour as its background and the reverse colour for its
        // icon; the progress bar uses the theme colour.
        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int color = themeColor.getRegular(context);
        final int reverse = themeColor.getReverse(context);

        backButton.setBackgroundTintList(ColorUtils.toColorStateList(color));
        backButton.setIconTint(ColorUtils.toColorStateList(reverse));
        progressIndicator.setIndicatorColor(color);

        // One label serves as both the accessibility description and the tooltip of the icon-only
        // open button.
        String openDescription = ThemeHelper.StringResources.getHelpdeskOpenLabel(context);
        openButton.setContentDescription(openDescription);
        TooltipCompat.setTooltipText(openButton, openDescription);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        openButton.setOnClickListener(this::onOpenClicked);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the content
                // below does not shift as pages start and finish.
                progressIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link stays in the WebView only if it starts with baseUrl and contains the
                // article's slug. For example, another article under the same locale fails the
                // slug test and opens in the browser. Returning true tells the WebView the link
                // was handled here.
                if (
                    !(url.startsWith(baseUrl) && url.contains(article.getSlug()))
                ) {
                    openUrl(url);
                    return true; // Do not load this link inside WebView
                }
                return false; // Load links to this article inside the WebView
            }
        });
    }

    private void resolveUrls() {
        // Settings may not be loaded yet; then the URLs keep their previous values (null on the
        // first call) and nothing is loaded.
        SettingsEvent settings = AppComponents.getInstance().getSettingsEvent();
        if (settings != null) {
            String website = settings.getHelpdeskUrl();
            if (website != null) {
                // Example: helpdesk URL "H" and locale "en" give baseUrl "H/en", articleUrl
                // "H/en/article/{slug}" and readerUrl "H/en/article/{slug}/reader/compact".
                baseUrl = website + "/" + article.getLocale();
                articleUrl = baseUrl + "/article/" + article.getSlug();
                readerUrl = articleUrl + "/reader/compact";
            }
        }
    }

    private void renderArticle() {
        String category = article.getCategory();
        // A null or empty category hides the whole category row with GONE, so it takes no space.
        if (category != null && !category.isEmpty()) {
            categoryText.setText(category);
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        titleText.setText(article.getTitle());

        if (readerUrl != null) {
            webView.loadUrl(readerUrl);
        }
    }

    private void onBackClicked(View v) {
        onBackPressedInternal();
    }

    /**
     * Outside a HelpdeskFragment this does nothing, but the back press is still taken, because the
     * callback stays enabled.
     */
    private void onBackPressedInternal() {
        final Fragment parent = getParentFragment();
        if (parent instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parent).showList();
        }
    }

    private void onOpenClicked(View v) {
        openUrl(articleUrl);
    }

    private void openUrl(final String url) {
        // Ignores a null URL (the URLs are not resolved yet) and a detached fragment, where
        // requireContext would throw.
        if (url != null && FragmentUtils.isAttached(this)) {
            BrowserUtils.openUrl(requireContext(), url);
        }
    }

    //endregion
}
