/*
 * Hosts the chat screen by adding a messages child fragment and a compose child fragment. It
 * manages three overlays around them: a dead-session banner and an offline banner at the top, and
 * a single alert card at the bottom. Banner and alert state is read from the AppComponents
 * singleton, and clicks on the overlays are forwarded to ChatController. Each overlay that is
 * shown or hidden pushes a matching top or bottom inset into MessagesFragment, so messages are not
 * hidden under it. The two listener fields are registered only between onResume and onPause.
 */
package im.crisp.client.internal.fragments;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.c.SessionState;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionInfo;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.ThemeHelper;

import java.util.Collection;
import java.util.Date;

public final class ChatMainFragment extends Fragment {
    /**
     * Grace period before the dead banner may appear. A session must have been in the DEAD state
     * for more than 180000 ms, measured from its state timestamp.
     */
    private static final int DEAD_BANNER_DELAY_MS = 180 * 1000; // 3 minutes

    private MaterialCardView deadBanner;
    private MaterialCardView offlineBanner;
    private MaterialCardView alertCard;
    private MaterialTextView deadStatus;
    private MaterialTextView deadLink;
    private MaterialTextView deadUpdates;
    private MaterialTextView offlineTitle;
    private MaterialTextView offlineDescription;
    private View offlineIcon;
    private AppCompatImageView alertIcon;
    private MaterialTextView alertText;
    /**
     * Built in onCreateView by createOfflineAnimation. setOfflineBannerVisible calls start and end
     * on it, so it must exist before the offline banner is toggled.
     */
    private ObjectAnimator offlineAnimator;
    /**
     * Both listeners are created once with this fragment and kept in final fields. Because the
     * same instance is passed to add in onResume and remove in onPause, the removal matches the
     * registration.
     */
    private final ActivityLifecycleTracker.EventListener chatEventListener =
            new ChatEventListener(this);
    private final ChatController.ChatEventListener statusListener =
            new StatusEventListener(this);

    private static void onEmailAlertClick(View view) {
        ChatController.getInstance().promptChannel(ChannelType.EMAIL);
    }

    private static void onFormAlertClick(@NonNull ChatMessage message, View view) {
        ChatController.getInstance().openPrompt(message);
    }

    /**
     * The settings captured when the banner was shown are used here, not the current ones.
     * requireContext throws if the fragment is no longer attached when the click arrives.
     */
    private void onDeadBannerClick(@NonNull SettingsEvent settings, View view) {
        Context context = requireContext();
        settings.links.getStatusLink().open(context);
    }

    private static void onPhoneAlertClick(View view) {
        ChatController.getInstance().promptChannel(ChannelType.PHONE);
    }

    private static void onRefreshClick(View view) {
        ChatController.getInstance().refresh();
    }

    private static void onRetryClick(View view) {
        ChatController.getInstance().retry();
    }

    /**
     * Both children are added in one transaction. refreshBanners runs via runOnCommit because the
     * inset methods look children up with findFragmentById and do nothing until the transaction
     * has committed.
     */
    private void addMessageFragments() {
        Context context = requireContext();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MessagesFragment messagesFragment = new MessagesFragment();
        fragmentTransaction.add(R.id.crisp_sdk_fragment_messages_placeholder, messagesFragment);

        ComposeFragment composeFragment = new ComposeFragment();
        fragmentTransaction.add(R.id.crisp_sdk_fragment_compose_placeholder, composeFragment);

        fragmentTransaction.runOnCommit(() -> refreshBanners(context));
        fragmentTransaction.commit();
    }

    /**
     * Texts come from ThemeHelper string lookups rather than the layout. Only the dead link passes
     * through MessageFormatter before it is set.
     */
    void bindBannerTexts(@NonNull Context context) {
        deadStatus.setText(ThemeHelper.StringResources.getDeadStatus(context));
        deadLink.setText(MessageFormatter.format(ThemeHelper.StringResources.getDeadLink(context)));
        deadUpdates.setText(ThemeHelper.StringResources.getDeadUpdates(context));
        offlineTitle.setText(ThemeHelper.StringResources.getOfflineTitle(context));
        offlineDescription.setText(ThemeHelper.StringResources.getOfflineDescription(context));
    }

    /**
     * Sets the top inset to 0 whenever a MessagesFragment is found, whichever top banner was
     * responsible for it.
     */
    private void clearMessagesTopInset() {
        Fragment fragment = getChildFragmentManager()
                .findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        if (fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).setTopInset(0);
        }
    }

    /**
     * Keyframe fractions here resolve to 0, .25, .5, .75 and 1 because Y1 - Y0 is 1. Over the 3000
     * ms cycle, alpha holds at 1 until 750 ms, fades to 0.1 at 1500 ms, is back to 1 at 2250 ms
     * and stays there until the loop restarts.
     */
    private void createOfflineAnimation() {
        final float Y0 = 0f;
        final float Y1 = 1f;
        final float Y_MIN = .1f;

        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(Y0 + 0f * (Y1 - Y0), 1f),
                Keyframe.ofFloat(Y0 + .25f * (Y1 - Y0), 1f),
                Keyframe.ofFloat(Y0 + .5f * (Y1 - Y0), Y_MIN),
                Keyframe.ofFloat(Y0 + .75f * (Y1 - Y0), 1f),
                Keyframe.ofFloat(Y0 + 1f * (Y1 - Y0), 1f));
        offlineAnimator = ObjectAnimator.ofPropertyValuesHolder(offlineIcon, alphaHolder);
        offlineAnimator.setDuration(3 * 1000);
        offlineAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat_main, container, false);

        // Bind views
        deadBanner = view.findViewById(R.id.crisp_sdk_banner_dead);
        deadStatus = view.findViewById(R.id.crisp_sdk_banner_dead_status);
        deadLink = view.findViewById(R.id.crisp_sdk_banner_dead_link);
        deadUpdates = view.findViewById(R.id.crisp_sdk_banner_dead_updates);
        offlineBanner = view.findViewById(R.id.crisp_sdk_banner_offline);
        offlineIcon = view.findViewById(R.id.crisp_sdk_offline_icon);
        offlineTitle = view.findViewById(R.id.crisp_sdk_offline_title);
        offlineDescription = view.findViewById(R.id.crisp_sdk_offline_description);
        alertCard = view.findViewById(R.id.crisp_sdk_alert_card);
        alertIcon = view.findViewById(R.id.crisp_sdk_alert_icon);
        alertText = view.findViewById(R.id.crisp_sdk_alert_text);

        // Add child fragments on first creation
        if (savedInstanceState == null) {
            addMessageFragments();
        }

        // Initial text binding
        bindBannerTexts(requireContext());

        // Create animation
        createOfflineAnimation();

        return view;
    }

    @Override
    public void onPause() {
        ChatController.getInstance().removeListener(statusListener);
        ActivityLifecycleTracker.removeListener(chatEventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatController.getInstance().addListener(statusListener);
        ActivityLifecycleTracker.addListener(chatEventListener);
    }

    /**
     * The dead banner is evaluated before the alert card. Neither call hides the dead banner;
     * showDeadBanner can only make it visible.
     */
    void refreshBanners(@NonNull Context context) {
        showDeadBanner();
        updateAlert(context);
    }

    /**
     * Reverses syncMessagesHeight: the bottom inset goes back to 0 and the compose divider is
     * shown again.
     */
    private void resetMessagesHeight() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment messagesFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        Fragment composeFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);

        if (messagesFragment instanceof MessagesFragment) {
            ((MessagesFragment) messagesFragment).setBottomInset(0);
        }
        if (composeFragment instanceof ComposeFragment) {
            ((ComposeFragment) composeFragment).setDividerVisible(true);
        }
    }

    /**
     * This is a no-op when the requested state already matches the current visibility. A request
     * to show is ignored while the dead banner is visible, so the two top banners never stack.
     * Hiding calls end on the animator, which sets the final keyframe and leaves the icon at full
     * alpha.
     */
    void setOfflineBannerVisible(final boolean show) {
        final boolean isShown = offlineBanner.getVisibility() == View.VISIBLE;
        if (show == isShown) {
            return;
        }

        if (show) {
            if (!isDeadBannerShown()) {
                offlineBanner.setVisibility(View.VISIBLE);
                startOfflinePulse();
                updateMessagesTopInset(offlineBanner);
            }
        } else {
            offlineBanner.setVisibility(View.GONE);
            stopOfflinePulse();
            clearMessagesTopInset();
        }
    }

    final void showDeadBanner() {
        AppComponents appComponents = AppComponents.getInstance();
        final SettingsEvent settings = appComponents.getSettingsEvent();
        final SessionJoinedEvent sessionJoin = appComponents.getSessionJoinedEvent();
        final SessionState sessionState = sessionJoin != null ? sessionJoin.getState() : null;

        // The banner is eligible only when all four hold: settings exist, the dead banner is
        // enabled in settings, a session state exists, and that state is DEAD. Any missing piece
        // returns early.
        boolean show = !(settings == null || !settings.settings.deadBannerEnabled || sessionState == null ||
                sessionState.getType() != SessionState.SessionStateType.DEAD);
        if (!show) {
            return;
        }
        // The comparison is strict. For example, a state timestamp 120000 ms old gives 120000 >
        // 180000, which is false, so the method returns. A later call is needed for the banner to
        // appear once the full 180000 ms have passed.
        boolean deadFor3Minutes = new Date().getTime() - sessionState.getTimestamp().getTime() > DEAD_BANNER_DELAY_MS;
        if (!deadFor3Minutes) {
            return;
        }

        // The click listener is replaced on every successful call, so it always captures the
        // settings seen by the most recent check.
        deadBanner.setOnClickListener(v -> onDeadBannerClick(settings, v));
        deadBanner.setVisibility(View.VISIBLE);
        updateMessagesTopInset(deadBanner);
    }

    /**
     * The error alert has no icon and a red background. Tapping it calls ChatController.refresh.
     */
    private void showErrorAlert(@NonNull Context context) {
        alertIcon.setVisibility(View.GONE);
        alertText.setText(ThemeHelper.StringResources.getErrorAlert(context));

        alertCard.setOnClickListener(ChatMainFragment::onRefreshClick);
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_red_background));
        alertCard.setVisibility(View.VISIBLE);
        syncMessagesHeight(alertCard);
    }

    private boolean isDeadBannerShown() {
        return deadBanner.getVisibility() == View.VISIBLE;
    }

    /**
     * Unlike the other alerts, this text comes directly from a string resource instead of
     * ThemeHelper. Tapping it reopens the given pending prompt message.
     */
    private void showFormAlert(@NonNull ChatMessage prompt, @NonNull Context context) {
        Resources resources = context.getResources();

        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_form_icon);
        alertIcon.setVisibility(View.VISIBLE);

        alertText.setText(resources.getText(R.string.crisp_sdk_chat_chat_alerts_warn_prompt));

        alertCard.setOnClickListener(v -> onFormAlertClick(prompt, v));
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(resources.getColor(R.color.crisp_sdk_chat_alert_yellow_background));
        alertCard.setVisibility(View.VISIBLE);
        syncMessagesHeight(alertCard);
    }

    private void showNewMessagesAlert(@NonNull Context context) {
        Resources resources = context.getResources();
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_new_messages_icon);
        alertIcon.setVisibility(View.VISIBLE);
        alertText.setText(ThemeHelper.StringResources.getNewMessagesAlert(context));
        alertCard.setOnClickListener(ChatMainFragment::onRetryClick);
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(resources.getColor(R.color.crisp_sdk_chat_alert_blue_background));
        alertCard.setVisibility(View.VISIBLE);
        syncMessagesHeight(alertCard);
    }

    /**
     * This is the only alert that is not interactive. The listener is cleared and the card is made
     * unclickable and unfocusable, so a listener left by a previous alert cannot fire.
     */
    private void showSessionAlert(@NonNull SessionJoinedEvent join, @NonNull Context context) {
        alertIcon.setVisibility(View.GONE);
        alertText.setText(ThemeHelper.StringResources.getDisclaimerAlert(context, join.getDisclaimer()));
        alertCard.setOnClickListener(null);
        alertCard.setClickable(false);
        alertCard.setFocusable(false);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_blue_background));
        alertCard.setVisibility(View.VISIBLE);
        syncMessagesHeight(alertCard);
    }

    /**
     * The phone variant is chosen only when the enabled channels are exactly {PHONE}. For example,
     * {PHONE, EMAIL} has size 2, so the email text and email prompt are used. An empty collection
     * also falls through to email.
     */
    private void showSettingsAlert(@NonNull SettingsEvent settings, boolean canFullyReply, @NonNull Context context) {
        final Collection<ChannelType> enabledChannels = settings.settings.getEnabledChannels();
        final boolean phoneOnly =
                enabledChannels.contains(ChannelType.PHONE) && enabledChannels.size() == 1;
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_notification_icon);
        alertIcon.setVisibility(View.VISIBLE);
        if (phoneOnly) {
            alertText.setText(ThemeHelper.StringResources.getPhoneAlert(context, canFullyReply));
            alertCard.setOnClickListener(ChatMainFragment::onPhoneAlertClick);
        } else {
            alertText.setText(ThemeHelper.StringResources.getEmailAlert(context, canFullyReply));
            alertCard.setOnClickListener(ChatMainFragment::onEmailAlertClick);
        }
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_yellow_background));
        alertCard.setVisibility(View.VISIBLE);
        syncMessagesHeight(alertCard);
    }

    private void startOfflinePulse() {
        offlineAnimator.start();
    }

    private void stopOfflinePulse() {
        offlineAnimator.end();
    }

    /**
     * The bottom inset equals the card's measured height, with no margin added. The compose
     * divider is hidden immediately, even when the inset itself has to wait for layout.
     */
    private void syncMessagesHeight(@NonNull View banner) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment messagesFragment = fragmentManager.findFragmentById(
                R.id.crisp_sdk_fragment_messages_placeholder
        );
        Fragment composeFragment = fragmentManager.findFragmentById(
                R.id.crisp_sdk_fragment_compose_placeholder
        );

        if (messagesFragment instanceof MessagesFragment) {
            int bannerHeight = banner.getMeasuredHeight();
            // A height of 0 means the card has not been measured since becoming visible. The inset
            // is therefore deferred to the next layout pass instead of being set to 0.
            if (bannerHeight > 0) {
                ((MessagesFragment) messagesFragment).setBottomInset(bannerHeight);
            } else {
                banner.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {
                        // The check is repeated with the laid-out view, and the listener removes
                        // itself afterwards so that it runs once per deferral. If the height is
                        // still 0, the recursive call registers a fresh listener.
                        syncMessagesHeight(v);
                        v.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
        if (composeFragment instanceof ComposeFragment) {
            ((ComposeFragment) composeFragment).setDividerVisible(false);
        }
    }

    /**
     * Alerts are chosen by priority, first match wins: session error, then web reply and theme
     * reply both disabled, then a pending prompt, then web reply disabled alone, then a window
     * disclaimer, then new messages. If none match, the alert is hidden. For example, with web
     * reply disabled, theme reply allowed and a prompt pending, the form alert is shown, not the
     * settings alert.
     */
    private void updateAlert(@NonNull Context context) {
        AppComponents appComponents = AppComponents.getInstance();
        final SettingsEvent settings = appComponents.getSettingsEvent();
        final SessionJoinedEvent sessionJoin = appComponents.getSessionJoinedEvent();
        final ChatMessage lastPrompt = appComponents.getPendingPrompt();

        // Without both settings and a session join there is nothing to base an alert on, so any
        // earlier alert is removed.
        if (settings == null || sessionJoin == null) {
            hideAlert();
            return;
        }

        // canFullyReply is passed to showSettingsAlert as true only when the theme also disables
        // replies. When web reply alone is disabled, it is passed as false.
        final boolean cannotBeAnsweredFromWeb = sessionJoin.isWebReplyDisabled();
        final boolean cannotReplyHereByTheme = settings.settings.isReplyDisabled();
        final SessionInfo sessionInfo = sessionJoin.getSessionInfo();
        // getSessionInfo is dereferenced without a check, so a session join reaching this point
        // must carry session info.
        final boolean hasWindowDisclaimer = sessionInfo.hasWindowDisclaimer();
        final boolean hasNewMessages = sessionInfo.hasNewMessages();

        if (sessionJoin.hasError()) {
            showErrorAlert(context);
        }
        else if (cannotBeAnsweredFromWeb && cannotReplyHereByTheme) {
            showSettingsAlert(settings, true, context);
        }
        else if (lastPrompt != null) {
            showFormAlert(lastPrompt, context);
        }
        else if (cannotBeAnsweredFromWeb) {
            showSettingsAlert(settings, false, context);
        }
        else if (hasWindowDisclaimer) {
            showSessionAlert(sessionJoin, context);
        }
        else if (hasNewMessages) {
            showNewMessagesAlert(context);
        }
        else {
            hideAlert();
        }
    }

    /**
     * The click listener is cleared together with visibility. Otherwise a hidden card would still
     * hold the callback from its last alert.
     */
    private void hideAlert() {
        alertCard.setOnClickListener(null);
        alertCard.setClickable(false);
        alertCard.setFocusable(false);
        alertCard.setVisibility(View.GONE);
        resetMessagesHeight();
    }

    /**
     * Update top inset of messages to make room for a banner shown at the top
     * @param anchor Banner view that became visible
     */
    private void updateMessagesTopInset(@NonNull View anchor) {
        // The inset is the banner height plus its top margin. For example, a 120 px banner with a
        // 16 px margin gives a top inset of 136.
        final Fragment messagesFragment = getChildFragmentManager().findFragmentById(
                R.id.crisp_sdk_fragment_messages_placeholder
        );
        if (messagesFragment instanceof MessagesFragment) {
            int anchorHeight = anchor.getMeasuredHeight();
            if (anchorHeight > 0) {
                // The cast requires the banner's parent in the layout to be a FrameLayout, so that
                // its layout params carry topMargin.
                final int topMargin = ((FrameLayout.LayoutParams) anchor.getLayoutParams()).topMargin;
                ((MessagesFragment) messagesFragment).setTopInset(anchorHeight + topMargin);
            } else {
                // As in syncMessagesHeight, an unmeasured banner defers the inset to its next
                // layout pass. The listener removes itself after one run.
                anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {
                        updateMessagesTopInset(anchor);
                        v.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }
}
