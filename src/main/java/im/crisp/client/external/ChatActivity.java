/*
 * Shows the chat in a bottom sheet activity that will not start until a website id is configured.
 * onCreate builds the layout, posts the sheet's expansion and passes the launching intent to
 * processIntent. processIntent either resumes the stored session or, for a notification intent
 * aimed at another session, switches to it by removing the chat fragment and reconfiguring with
 * the intent's website. Hiding the sheet finishes the activity, and pause and resume report the
 * chatbox as closed or opened.
 */
package im.crisp.client.external;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.exception.ConfigurationException;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.util.ThreadUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.fragments.ChatContainerFragment;
import im.crisp.client.internal.header.HeaderFragment;
import im.crisp.client.internal.z.BottomSheetInsetsHandler;
import im.crisp.client.internal.z.ThemeHelper;

public final class ChatActivity extends AppCompatActivity {
    /**
     * Assigned in setupBottomSheet; expand and the state callback rely on it, so setupBottomSheet
     * must run before the posted expansion.
     */
    private BottomSheetBehavior<FrameLayout> bottomSheetBehavior;

    private void configureFromIntent(Intent intent) {
        // Reconfigures for the website carried by the intent, then processes the same intent again
        // with showChat true, so the chat fragment is added once the intent matches the current
        // session.
        Crisp.configure(this, CrispNotificationClient.getWebsite(intent));
        processIntent(intent, true);
    }

    private boolean ensureConfigured() {
        // A null website id counts as not configured, so the error is reported and the activity finishes.
        if (AppComponents.getInstance(getApplicationContext()).getWebsiteId() == null) {
            ConfigurationException configurationError = new ConfigurationException("Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!");
            Crisp.logError("Crisp", configurationError);
            finish();
            return false;
        }
        return true;
    }

    private void handleIntent(Intent intent) {
        configureFromIntent(intent);
    }

    private void processIntent(Intent intent, boolean showChat) {
        String resumedSession;
        // True only at DEBUG or VERBOSE, whose numbers 3 and 2 are at most DEBUG's 3; at other
        // levels the session and website ids are blanked out of the messages.
        boolean detailedLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (CrispNotificationClient.isCrispIntent(intent) && !CrispNotificationClient.isCurrentSession(this, intent)) {
            String website = CrispNotificationClient.getWebsite(intent);
            String sessionId = CrispNotificationClient.getSessionId(intent);
            // Example: session id s1 and website w1 give "s1 (website: w1) ", whose trailing space
            // joins it to the rest of the message.
            String notifiedSession = website != null && sessionId != null ? sessionId + " (website: " + website + ") " : null;
            if (CrispNotificationClient.isSessionExist(this, intent)) {
                if (!detailedLog) {
                    notifiedSession = "";
                }
                Crisp.log(Logger.Level.INFO, "Crisp", "Session " + notifiedSession + "exists, switching website and opening chatbox...");
                switchSession(intent);
                return;
            }
            if (!detailedLog) {
                notifiedSession = "";
            }
            Crisp.log(Logger.Level.WARN, "Crisp", "Session " + notifiedSession + "not found, abort chatbox opening...");
            finish();
            return;
        }
        AppComponents store = AppComponents.getInstance(this);
        String websiteId = store.getWebsiteId();
        // The resumed-session text is built only when both a website id and a stored session for
        // that website exist.
        SessionJoinedEvent sessionJoinedEvent = websiteId != null ? store.getSession(websiteId) : null;
        if (websiteId == null || sessionJoinedEvent == null) {
            resumedSession = null;
        } else {
            resumedSession = sessionJoinedEvent.getSessionId() + " (website: " + websiteId + ")";
        }
        if (!detailedLog) {
            resumedSession = "";
        }
        Crisp.log(Logger.Level.INFO, "Crisp", "Resuming session " + resumedSession + "...");
        // showChat is false on recreation and for onNewIntent, where the existing chat fragment
        // stays in place.
        if (showChat) {
            showChatFragment();
        }
    }

    public void setupBottomSheet() {
        this.bottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) findViewById(R.id.crisp_sdk_bottomsheet));
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Skipping the collapsed state sends a downward swipe straight to hidden, which the
        // callback below turns into finishing the activity.
        this.bottomSheetBehavior.setSkipCollapsed(true);
        this.bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {
            }

            @Override
            public void onStateChanged(View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    ChatActivity.this.finish();
                    ChatActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
        // Expansion is posted instead of applied at once, so the sheet first appears in its hidden
        // state and then moves to expanded from there.
        ThreadUtils.postDelayed(this::expand, 0L);
    }

    private void showChatFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // The header stays when the chat of another session replaces the content.
        if (supportFragmentManager.findFragmentById(R.id.crisp_sdk_fragment_header_placeholder) == null) {
            transaction.add(R.id.crisp_sdk_fragment_header_placeholder, new HeaderFragment());
        }
        transaction.add(R.id.crisp_sdk_fragment_content_placeholder, new ChatContainerFragment());
        // commitNow applies the transaction synchronously, so both fragments are attached when
        // this method returns.
        transaction.commitNow();
    }

    private void switchSession(Intent intent) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction removal = null;
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
        // Removes the current chat first. Once that commit has run, configureFromIntent calls
        // processIntent with showChat true, which adds a fresh fragment for the new session.
        if (fragment != null) {
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitNow();
            handleIntent(intent);
            removal = transaction;
        }
        // Without a chat fragment to remove, the intent is applied directly; either branch calls
        // configureFromIntent exactly once.
        if (removal == null) {
            configureFromIntent(intent);
        }
    }

    private void expand() {
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The check runs before super.onCreate, but super.onCreate must still be called even when
        // the activity is finishing, so the early return comes after it.
        boolean configured = ensureConfigured();
        Crisp.init(this);
        super.onCreate(bundle);
        if (!configured) {
            return;
        }
        setTheme(ThemeHelper.getThemeId(this));
        setContentView(R.layout.crisp_sdk_activity_chat);
        Window window = getWindow();
        View overlay = findViewById(R.id.crisp_sdk_overlay);
        BottomSheetInsetsHandler bottomSheetInsetsHandler = new BottomSheetInsetsHandler(window);
        ViewCompat.setOnApplyWindowInsetsListener(overlay, bottomSheetInsetsHandler);
        ViewCompat.setWindowInsetsAnimationCallback(overlay, bottomSheetInsetsHandler);
        setupBottomSheet();
        // A null bundle means a fresh start; on recreation the fragment manager restores the
        // existing fragments, and adding them again would duplicate them.
        processIntent(getIntent(), bundle == null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to the running activity never adds a chat fragment itself; only a switch to
        // another session rebuilds it.
        processIntent(intent, false);
    }

    @Override
    public void onPause() {
        // Closing is reported before super.onPause runs, mirroring onPostResume, which reports
        // opening only after the superclass has finished resuming.
        Crisp.onChatboxClosed(this);
        ActivityLifecycleTracker.onChatPaused(getApplicationContext());
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        ActivityLifecycleTracker.onChatResumed(getApplicationContext());
        Crisp.onChatboxOpened(this);
    }
}
