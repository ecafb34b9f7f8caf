/*
 * Shows one URL in a JavaScript-enabled WebView, with a linear progress bar that is visible while
 * a page loads and tinted with the theme's regular color. The URL comes from the constructor, or
 * from the saved state bundle after recreation, and is loaded when the view is created. While
 * resumed, the fragment listens to chat controller events so that settings changes recolour the
 * bar. A back press goes to the controller's closeWebView instead of removing the fragment
 * directly.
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

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.z.ThemeHelper;

/**
 * This fragment presents a URL inside a WebView.
 */
public final class ChatWebViewFragment extends Fragment {
    /**
     * Bundle key for the URL. The system recreates fragments through the empty constructor, so
     * without this key the URL would be lost after a configuration change.
     */
    @NonNull
    private static final String STATE_URL_KEY = "im.crisp.client.internal.ui.fragment.ChatWebViewFragment.STATE_URL";

    @Nullable
    private LinearProgressIndicator progressIndicator;
    @Nullable
    private WebView webView;

    @Nullable
    private String url;

    /**
     * Created enabled, so while this fragment's lifecycle is at least started it takes back
     * presses ahead of the activity's default handling.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ChatController.getInstance().closeWebView();
        }
    };

    @NonNull
    private final ChatController.ChatEventListener eventListener = new ChatWebViewEventListener(this);

    /**
     * Reads the theme color on each call rather than caching it, so a call made after a settings
     * change picks up the new color. progressIndicator is set only in onCreateView, so this must
     * not run before the view exists.
     */
    final void applyIndicatorColor(@NonNull Context context) {
        int color = ThemeHelper.ThemeColor.getThemeColor().getRegular(context);
        progressIndicator.setIndicatorColor(color);
    }

    public ChatWebViewFragment() {}

    /**
     * @param url content URL to be loaded.
     */
    public ChatWebViewFragment(@NonNull String url) {
        this.url = url;
    }

    /**
     * Does nothing when no URL was given, which leaves the WebView blank; for example, a fragment
     * built with the empty constructor and no saved state.
     */
    private void loadSavedUrl() {
        if (this.url != null) {
            this.webView.loadUrl(this.url);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();
        dispatcher.addCallback(this, this.backPressedCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_sdk_fragment_chat_webview, container, false);
        this.progressIndicator = root.findViewById(R.id.crisp_sdk_chat_webview_progress);
        this.webView = root.findViewById(R.id.crisp_sdk_chat_webview_web);
        this.webView.getSettings().setJavaScriptEnabled(true);

        // A saved URL replaces the constructor value, which is absent after the system has
        // recreated the fragment.
        if (savedInstanceState != null) {
            this.url = savedInstanceState.getString(STATE_URL_KEY);
        }

        // To ensure currently loaded theme is applied
        applyIndicatorColor(this.requireContext());

        // The client is installed before loading so that onPageStarted already fires for the first
        // page and shows the bar.
        this.setupWebViewClient();

        this.loadSavedUrl();

        return root;
    }

    @Override
    public void onDestroy() {
        this.backPressedCallback.remove();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Settings events reach this fragment only while it is resumed. Changes made while paused
        // are picked up by the color applied again in onResume.
        ChatController.getInstance().removeListener(this.eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(this.eventListener);
        applyIndicatorColor(this.requireContext());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no URL was ever set; getString then returns null, and loadSavedUrl
        // skips loading.
        outState.putString(STATE_URL_KEY, this.url);
    }

    private void setupWebViewClient() {
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the web
                // content does not shift when loading ends.
                progressIndicator.setVisibility(View.INVISIBLE);
            }
        });
    }
}
