/*
 * Hosts the chat's child screens in one placeholder: a main chat fragment, a game fragment and a
 * web view fragment, each found again through its own tag in the child fragment manager. The main
 * fragment is added once and afterwards only hidden or shown, so its state survives while a game
 * or web page is on screen. Game and web view fragments are created anew on each request and
 * removed when the main screen returns. The event listener is registered with ChatController only
 * between onResume and onPause.
 */
package im.crisp.client.internal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;

/**
 * This class is responsible for managing and displaying the chat container.
 */
public final class ChatContainerFragment extends Fragment {
    private static final String TAG_GAME = "im.crisp.client.chat.game";
    private static final String TAG_MAIN = "im.crisp.client.chat.main";
    private static final String TAG_WEBVIEW = "im.crisp.client.chat.webview";

    /**
     * Built once per fragment so that removeListener in onPause receives the same instance that
     * addListener received in onResume.
     */
    private final ChatController.ChatEventListener eventListener = new ContainerEventListener(this);

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(eventListener);
        super.onPause();
    }

    private void addMainFragment() {
        var manager = getChildFragmentManager();
        var transaction = manager.beginTransaction();
        var mainFragment = new ChatMainFragment();
        transaction.add(R.id.crisp_sdk_fragment_chat_placeholder, mainFragment, TAG_MAIN);
        transaction.show(mainFragment);
        transaction.commit();
    }

    public boolean isWebViewOpen() {
        return getChildFragmentManager().findFragmentByTag(TAG_WEBVIEW) != null;
    }

    public boolean isWebViewActive() {
        return getChildFragmentManager().findFragmentByTag(TAG_WEBVIEW) != null;
    }

    public void showMainFragment() {
        var manager = getChildFragmentManager();
        // Committing a transaction after the state has been saved throws, so a request arriving
        // then, for example while the activity is stopped, is dropped rather than deferred.
        if (manager.isStateSaved()) {
            return;
        }
        var transaction = manager.beginTransaction();
        var oldGameFragment = manager.findFragmentByTag(TAG_GAME);
        if (oldGameFragment != null) {
            transaction.remove(oldGameFragment);
        }
        var oldWebViewFragment = manager.findFragmentByTag(TAG_WEBVIEW);
        if (oldWebViewFragment != null) {
            transaction.remove(oldWebViewFragment);
        }
        var mainFragment = manager.findFragmentByTag(TAG_MAIN);
        if (mainFragment != null) {
            // If no main fragment is present, the transaction still removes the game and web view
            // screens.
            transaction.show(mainFragment);
        }
        transaction.commit();
    }

    public void showGameFragment() {
        var manager = getChildFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        var transaction = manager.beginTransaction();
        // Hiding instead of removing keeps the main fragment and its view alive for
        // showMainFragment to reveal again.
        var mainFragment = manager.findFragmentByTag(TAG_MAIN);
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }

        var oldGameFragment = manager.findFragmentByTag(TAG_GAME);
        if (oldGameFragment != null) {
            // Any earlier game fragment is removed so the placeholder never holds two under the
            // same tag, and each call starts a fresh game.
            transaction.remove(oldGameFragment);
        }
        var gameFragment = new GameFragment();
        transaction.add(R.id.crisp_sdk_fragment_chat_placeholder, gameFragment, TAG_GAME);
        transaction.show(gameFragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
        // On recreation the child fragment manager restores its children itself, so adding the
        // main fragment again would put a second one under TAG_MAIN.
        if (savedInstanceState == null) {
            addMainFragment();
        }
        return view;
    }

    /**
     * Displays web view fragment with a specific url
     *
     * @param url content url
     */
    public void showWebView(String url) {
        var manager = getChildFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        var transaction = manager.beginTransaction();
        var mainFragment = manager.findFragmentByTag(TAG_MAIN);
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }

        var oldWebViewFragment = manager.findFragmentByTag(TAG_WEBVIEW);
        if (oldWebViewFragment != null) {
            // The same replacement as in showGameFragment: the previous web view fragment goes,
            // and a new one carries the given url.
            transaction.remove(oldWebViewFragment);
        }
        var webviewFragment = new ChatWebViewFragment(url);
        transaction.add(R.id.crisp_sdk_fragment_chat_placeholder, webviewFragment, TAG_WEBVIEW);
        transaction.show(webviewFragment);
        transaction.commit();
    }
}
