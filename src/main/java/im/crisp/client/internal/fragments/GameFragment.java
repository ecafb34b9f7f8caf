/*
 * Shows a game in a JavaScript-enabled WebView with a themed stop button. The page address comes
 * from the crisp.game.url system property, with a default when it is unset. The stop button and
 * the system back action both ask the shared ChatController to stop the game. A chat event
 * listener is registered with the controller only while the fragment is resumed.
 */
package im.crisp.client.internal.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.util.ColorUtils;

public final class GameFragment extends Fragment {
    /**
     * Read once at class initialization, so setting the property later has no effect on this
     * value.
     */
    static final String GAME_URL = System.getProperty("crisp.game.url", "https://assets.example/game/");
    /**
     * Enabled from the start; because it is bound to this fragment's lifecycle in onCreate, it
     * only handles back presses while the fragment is at least started.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ChatController.getInstance().stopGame();
        }
    };
    private final ChatController.ChatEventListener chatListener = new GameChatListener(this);
    private WebView gameWebView;
    private MaterialButton stopButton;

    /**
     * Must run after stopButton is looked up in onCreateView. The button takes the theme's regular
     * color as its background tint, the reverse color for its text, and a themed label.
     */
    void applyTheme(Context ctx) {
        var themeColor = ThemeHelper.ThemeColor.getThemeColor();
        var regular = themeColor.getRegular(ctx);
        var reverse = themeColor.getReverse(ctx);
        var stopText = ThemeHelper.StringResources.getGameStopText(ctx);
        stopButton.setBackgroundTintList(ColorUtils.toColorStateList(regular));
        stopButton.setTextColor(reverse);
        stopButton.setText(stopText);
    }

    private void loadGame() {
        gameWebView.loadUrl(GAME_URL);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.crisp_sdk_fragment_chat_game, container, false);
        gameWebView = view.findViewById(R.id.crisp_sdk_chat_game_web);
        // Set before loadGame so that scripts run from the first load.
        gameWebView.getSettings().setJavaScriptEnabled(true);
        stopButton = view.findViewById(R.id.crisp_sdk_chat_game_stop);
        applyTheme(requireContext());
        bindStopButton();
        loadGame();
        return view;
    }

    @Override
    public void onDestroy() {
        backCallback.remove();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(chatListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(chatListener);
    }

    private void bindStopButton() {
        stopButton.setOnClickListener(GameFragment::onStopClicked);
    }

    private static void onStopClicked(View v) {
        ChatController.getInstance().stopGame();
    }
}
