package im.crisp.client.external.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.data.WebsiteFlagsStore;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.internal.util.DimensionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Crisp client helper to handle FCM notifications.
 */
public final class CrispNotificationClient
{

    private static final int FLAG_CHANNEL_CREATED = 1 << 0;

    /**
     * These keys are read from the FCM data payload and written as intent extras, so both sides
     * must use the same names.
     */
    private static final String KEY_SENDER = "sender";

    private static final String KEY_WEBSITE_ID = "website_id";

    private static final String KEY_SESSION_ID = "session_id";

    private static final String KEY_TITLE = "title";

    private static final String KEY_BODY = "body";

    private static final String SENDER_CRISP = "crisp";

    /**
     * The same manifest meta-data names that Firebase Messaging reads, so an app's Firebase icon
     * and color also apply here.
     */
    private static final String META_NOTIFICATION_ICON = "com.google.firebase.messaging.default_notification_icon";

    private static final String META_NOTIFICATION_COLOR = "com.google.firebase.messaging.default_notification_color";

    /**
     * FCM token fetching listener.
     */
    public interface TokenListener
    {

        /**
         * Notify new FCM token.
         *
         * @param token FCM token. Can be {@code null} if fetch failed.
         */
        void onToken(@Nullable String token);

    }

    /**
     * Push notification permission status.
     */
    public enum PermissionStatus
    {
        NONE,
        ASKED,
        REPLIED
    }

    /**
     * Start initializing Firebase Cloud Messaging.<br>
     * This method creates the notification channel in the application context if it's not created yet and force enables auto-init on FCM.
     *
     * @param context Application context.
     */
    public static void initFcm(@NonNull Context context, @NonNull String websiteId, @NonNull String websiteName)
    {
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // Forces FCM auto-init on, so a token is generated even if the app manifest turns
        // auto-init off.
        firebaseMessaging.setAutoInitEnabled(true);

        createChannel(context, websiteId, websiteName);
    }

    /**
     * Checks whether the app may post notifications.
     *
     * @param context Application context.
     * @return {@code true} for Android API &lt; 33 or if {@link Manifest.permission#POST_NOTIFICATIONS} is granted. {@code false} otherwise.
     */
    public static boolean canPostNotifications(@NonNull Context context)
    {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, posting needs
        // no grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;
        return PermissionManager.getInstance().hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Extract website ID from a Crisp-related intent.
     *
     * @param intent Crisp notification intent.
     * @return The website ID. Can return {@code null} if the intent is not a Crisp-related one.
     */
    @Nullable
    public static String getWebsite(@NonNull Intent intent)
    {
        // Null when the extra is absent, for example for an intent that did not come from a Crisp
        // notification.
        return intent.getStringExtra(KEY_WEBSITE_ID);
    }

    /**
     * Handle a remote notification sent from Crisp.<br>
     * If no back stack is given, one is created from the application launcher intent.
     *
     * @param context     Application context.
     * @param message     Notification message. Must have been sent from Crisp.
     * @param openChatbox Opens the chatbox if {@code true}, open Main Activity if {@code false}.
     * @see #handleNotification(Context, Map, TaskStackBuilder, boolean)
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message, boolean openChatbox)
    {
        handleNotification(context, message, null, openChatbox);
    }

    /**
     * Handle a remote notification sent from Crisp.<br>
     * If no back stack is given, one is created from the application launcher intent.
     *
     * @param context Application context.
     * @param message Notification message. Must have been sent from Crisp.
     * @see #handleNotification(Context, Map, TaskStackBuilder)
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message)
    {
        handleNotification(context, message, null, true);
    }

    /**
     * Handle a remote notification sent from Crisp, opening the chatbox upon tap.
     *
     * @param context   Application context.
     * @param message   Notification message. Must have been sent from Crisp.
     * @param backStack Default back stack. If {@code null}, one is created.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message,
                                          @Nullable TaskStackBuilder backStack)
    {
        handleNotification(context, message, backStack, true);
    }

    /**
     * Handle a remote notification sent from Crisp.
     *
     * @param context     Application context.
     * @param message     Notification message. Must have been sent from Crisp.
     * @param backStack   Default back stack. If {@code null}, one is created.
     * @param openChatbox Opens the chatbox if {@code true}, open Main Activity if {@code false}.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message,
                                          @Nullable TaskStackBuilder backStack, boolean openChatbox)
    {
        handleNotification(context, message.getData(), backStack, openChatbox);
    }

    /**
     * Handle a remote notification sent from Crisp.<br>
     * If no back stack is given, one is created from the application launcher intent.
     *
     * @param context     Application context.
     * @param message     Notification message. Must have been sent from Crisp.
     * @param openChatbox Opens the chatbox if {@code true}, open Main Activity if {@code false}.
     * @see #handleNotification(Context, Map, TaskStackBuilder, boolean)
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> message, boolean openChatbox)
    {
        handleNotification(context, message, null, openChatbox);
    }

    /**
     * Handle a remote notification sent from Crisp.<br>
     * If no back stack is given, one is created from the application launcher intent.
     *
     * @param context Application context.
     * @param message Notification message. Must have been sent from Crisp.
     * @see #handleNotification(Context, Map, TaskStackBuilder)
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> message)
    {
        handleNotification(context, message, null, true);
    }

    /**
     * Handle a remote notification sent from Crisp, opening the chatbox upon tap.
     *
     * @param context   Application context.
     * @param message   Notification message. Must have been sent from Crisp.
     * @param backStack Default back stack. If {@code null}, one is created.
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> message,
                                          @Nullable TaskStackBuilder backStack)
    {
        handleNotification(context, message, backStack, true);
    }

    /**
     * Handle a remote notification sent from Crisp.
     *
     * @param context     Application context.
     * @param message     Notification message (title, body, website_id, session_id).
     * @param backStack   Default back stack. If {@code null}, one is created.
     * @param openChatbox Opens the chatbox if {@code true}, open Main Activity if {@code false}.
     */
    @SuppressLint("MissingPermission") // POST_NOTIFICATIONS checked in canPostNotifications
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> message,
                                          @Nullable TaskStackBuilder backStack, boolean openChatbox)
    {
        // Skip the notification if notifications are disabled or not granted
        final NotificationManagerCompat compatNotificationManager = NotificationManagerCompat.from(context);
        // Both checks are needed: the first covers a user who turned notifications off, the second
        // covers the API 33 runtime permission. The MissingPermission suppression relies on this
        // guard.
        if (compatNotificationManager.areNotificationsEnabled() && canPostNotifications(context))
        {
            final String title = message.get(KEY_TITLE);
            final String body = message.get(KEY_BODY);
            final String websiteId = message.get(KEY_WEBSITE_ID);
            final String sessionId = message.get(KEY_SESSION_ID);

            // Check if the notification session is stored (json data contains `website_id` and `session_id`)
            final boolean sessionExists = sessionExists(context, websiteId, sessionId);

            // If websiteId is null, sessionExists returns false, so the code below (channel id,
            // tag, intent extras) always has a non-null website. A message without session_id
            // passes only when no session is stored for that website, because two nulls compare
            // equal.
            if (!sessionExists)
            {
                final boolean verbose = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                // Session and website ids appear in logs only at DEBUG level or more verbose.
                Crisp.log(Logger.Level.WARN, "Crisp", "Notification session " + (verbose ? sessionId + " (website: " + websiteId + ") " : "") + "not found, ignoring...");
                return;
            }

            // Resolve notification channel and appearance
            String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
            // The channel id uses the same resource and website id as createChannel. It must match
            // a channel created by initFcm for this notification to show on API 26+.
            int iconResourceId = getNotificationIcon(context);
            int color = getNotificationColor(context, websiteId);
            // Notifications are posted with the website id as tag and id 0, so each website shows
            // at most one notification and a new one replaces the old. This check must run before
            // posting, because it is what tells us an earlier message is still on screen and about
            // to be replaced.
            boolean hasActiveNotification = hasActiveNotification(context, websiteId);
            // The prefix shows that earlier messages were folded into this one. With a
            // notification already shown, body "Hello" becomes "[…]\nHello". A missing body is
            // left empty.
            String crispBody = (hasActiveNotification ? "[…]\n" : "") + (body != null ? body : "");


            // Build new notification

            // Define notification parameters
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    // Icon (resource ID + tint color)
                    .setSmallIcon(iconResourceId)
                    // Title
                    .setContentTitle(title)
                    // Content
                    .setContentText(crispBody)
                    // Timestamp (current date/time)
                    .setWhen(new Date().getTime())
                    // Automatically cancel the notification when the user taps it
                    .setAutoCancel(true)
                    // Category (for notification manager)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    // Behavior intent upon notification tap
                    .setContentIntent(createPendingIntent(context, backStack, openChatbox, websiteId, sessionId))
                    // Custom color
                    .setColor(color)
                    // Set a light (blink) color
                    .setLights(color, 500, 2000)
                    // High priority
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    // Conceal sensitive content on secure lock screens
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    // Add sound
                    .setSound(getNotificationSound(context))
                    // Use default ringtone and vibration
                    .setDefaults(Notification.DEFAULT_ALL);

            // Show new notification
            compatNotificationManager.notify(websiteId, 0, builder.build());
            // Listeners are told only after the notification has actually been posted. Skipped or
            // blocked messages never reach this line.
            Crisp.notifyNotification(message);
        } else
        {
            Crisp.log(Logger.Level.WARN, "Crisp", "Notifications are disabled or permission is denied");
        }
    }

    /**
     * Check if remote notification is sent from Crisp.
     *
     * @param message Notification message.
     * @return {@code true} if the notification is from Crisp. {@code false} otherwise.
     */
    public static boolean isCrispNotification(@NonNull RemoteMessage message)
    {
        return isCrispNotification(message.getData());
    }

    /**
     * Check if remote intent is sent from Crisp.
     *
     * @param intent Intent.
     * @return {@code true} if the intent is from Crisp. {@code false} otherwise.
     */
    public static boolean isCrispIntent(@NonNull Intent intent)
    {
        // A missing sender extra gives null and so returns false.
        return SENDER_CRISP.equals(intent.getStringExtra(KEY_SENDER));
    }

    /**
     * Check if remote notification is sent from Crisp.
     *
     * @param message Notification message.
     * @return {@code true} if the notification is from Crisp. {@code false} otherwise.
     */
    public static boolean isCrispNotification(@NonNull Map<String, String> message)
    {
        // An exact match on "crisp" is required. A missing sender key gives null and so returns
        // false.
        return SENDER_CRISP.equals(message.get(KEY_SENDER));
    }

    /**
     * Check if notification session is stored, and the associated website ID is the same as the current loaded one.<br>
     * Returns true if the {@code sessionId} and the {@code websiteId} of the Crisp notification intent matches respectively the values returned by {@link AppComponents#getSessionJoinedEvent()} and {@link AppComponents#getWebsiteId()}.
     *
     * @param context Application context.
     * @param intent  Crisp notification intent.
     * @return {@code true} if session is found and matching.
     */
    public static boolean isCurrentSession(@NonNull Context context, @NonNull Intent intent)
    {
        final String websiteId = getWebsite(intent);
        final String sessionId = getSessionId(intent);
        return matchesCurrentSession(context, websiteId, sessionId);
    }

    /**
     * Check if the session contained in a Crisp-related intent is stored for its website ID
     *
     * @param context Application context.
     * @param intent  Crisp notification intent.
     * @return {@code true} if session is found.
     */
    public static boolean isSessionExist(@NonNull Context context, @NonNull Intent intent)
    {
        final String websiteId = getWebsite(intent);
        final String sessionId = getSessionId(intent);
        return sessionExists(context, websiteId, sessionId);
    }

    /**
     * Opens the chatbox from a notification intent.<br>&emsp; – checks the website ID and session ID contained in the intent.<br>&emsp; – if the current session corresponds, opens the chat.<br>&emsp; – else if the session exists, switch website and open the chat.<br>&emsp; – else abort.<br>
     *
     * @param context Application context.
     * @param intent  Crisp notification intent.
     * @return {@code true} if session is found and matching. {@code false} if the session is not found.
     */
    public static boolean openChatbox(@NonNull Context context, @NonNull Intent intent)
    {
        // Only intents carrying sender "crisp" are considered. Anything else returns false before
        // any session lookup.
        if (!isCrispIntent(intent))
        {
            Crisp.log(Logger.Level.WARN, "Crisp", "Intent is not a Crisp one, abort chatbox opening...");
            return false;
        }

        final String websiteId = getWebsite(intent);
        final String sessionId = getSessionId(intent);
        final boolean verbose = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        final String sessionString = websiteId != null && sessionId != null ? sessionId + " (website: " + websiteId + ") " : "";

        // Check if notification is relative to current session (json data contains `website_id` and `session_id` values)
        final boolean isCurrentSession = matchesCurrentSession(context, websiteId, sessionId);

        if (isCurrentSession)
        {
            // Open Chat from Activity wherever we are and wherever the session.
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (verbose ? sessionString : "") + "is current, opening chatbox...");
            // No extras are needed here: the notification already belongs to the loaded website
            // and session.
            Intent createdIntent = new Intent(context, ChatActivity.class);
            // An application context (as documented) can only start an activity in a new task.
            if (!(context instanceof Activity)) createdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(createdIntent);
            return true;
        } else
        {
            final boolean sessionExists = sessionExists(context, websiteId, sessionId);

            if (sessionExists)
            {
                // Initialize the app with the website id of the notification session, open Chat from Activity.
                Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (verbose ? sessionString : "") + "exists, switching website and opening chatbox...");
                // The notification's website is loaded first so that ChatActivity opens on that
                // website's stored session, not on the previous one.
                Crisp.configure(context, websiteId);
                Intent createdIntent = new Intent(context, ChatActivity.class);
                if (!(context instanceof Activity)) createdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(createdIntent);
                return true;
            }
        }

        Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (verbose ? sessionString : "") + "not found, abort chatbox opening...");
        return false;
    }

    /**
     * Extract session ID from a Crisp-related intent.
     *
     * @param intent Crisp notification intent.
     * @return The session ID of a Crisp push notification. Can return {@code null} if the intent is not a Crisp-related one.
     */
    @Nullable
    public static String getSessionId(@NonNull Intent intent)
    {
        return intent.getStringExtra(KEY_SESSION_ID);
    }

    /**
     * Notify Crisp of the new renewed token, if and only if it's different than the previous one.
     *
     * @param context Application context.
     * @param token   Raw FCM token value.
     * @see AppComponents#isTokenChanged(String)
     */
    public static void sendTokenToCrisp(@NonNull Context context, @NonNull String token)
    {
        AppComponents components = AppComponents.getInstance(context);
        boolean changed = components.isTokenChanged(token);
        // Registration happens only when isTokenChanged reports a different token, so repeated
        // calls with the same token send nothing.
        if (changed) Crisp.registerPushToken(context, token);
    }

    /**
     * Listen for FCM registration token ready.
     *
     * @param listener Registration token retrieval callback.
     */
    public static void fetchFcmToken(@NonNull TokenListener listener)
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenFetched(listener, task));
    }

    /**
     * Check if Firebase App was initialized correctly (application-side).
     *
     * @return {@code true} if Firebase is available to use. {@code false} if Firebase App is not initialized.
     */
    public static boolean isFirebaseAvailable()
    {
        try
        {
            // getInstance throws IllegalStateException when the default FirebaseApp was never
            // initialized. That is the only failure caught here.
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException e)
        {
            Crisp.log(Logger.Level.WARN, "Crisp", "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

    /**
     * Create default notification channel. It's safe to call this method multiple times.
     *
     * @param context Application context.
     */
    private static void createChannel(Context context, String websiteId, String websiteName)
    {
        // Do nothing below API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Crisp SDK storage of per-website channel flags.
            WebsiteFlagsStore store = WebsiteFlagsStore.getInstance(context);
            int flags = store.getFlags(websiteId);
            // Creation is recorded in the store, not read back from the system. While the created
            // flag is stored for this website, the channel is never built again, even if its
            // settings change.
            if ((flags & FLAG_CHANNEL_CREATED) != 0) return;

            // Prepare compat manager
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);

            // Prepare channel
            String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
            String channelName = context.getString(R.string.crisp_sdk_notification_channel_name, websiteName);
            // On API 26+, sound, lights, vibration and importance come from the channel, and most
            // of them cannot be changed once the channel exists. Changing them takes a new channel
            // id.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            // Set up channel
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setSound(getNotificationSound(context), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(getNotificationColor(context, websiteId));

            // Register channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                manager.createNotificationChannel(channel);
            }

            // Log
            final boolean verbose = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, "Crisp", "Notification channel created for website" + (verbose ? " " + websiteId : ""));

            // Save to storage
            store.setFlags(websiteId, flags | FLAG_CHANNEL_CREATED);
        }
    }

    /**
     * Create pending intent for notification.
     * If back stack is not defined, one is created containing one intent: the app launcher.<br>
     * If {@code openChatbox} is {@code true}, a chat intent is appended to the back stack; otherwise Crisp extras are added to its top intent.<br>
     * See {@link CrispNotificationClient#handleNotification(Context, Map, TaskStackBuilder, boolean)}.
     *
     * @param context        Application context.
     * @param back           Default back stack.
     * @param openChatbox    Whether the chatbox should directly be opened upon notification click.
     * @param website        Website ID.
     * @param session        Session ID.
     * @return Pending intent for creating notification.
     */
    private static PendingIntent createPendingIntent(Context context, @Nullable TaskStackBuilder back, boolean openChatbox, @NonNull String website, @Nullable String session)
    {
        // Create back stack if not defined.
        if (back == null)
            back = createBackStack(context);

        // Append last intent if chatbox should be opened.
        if (back != null)
        {
            // The caller's builder is changed in place, either by adding a chat intent or by
            // editing its top intent, so pass a new builder for each notification. Request code 0
            // with FLAG_UPDATE_CURRENT means intents that differ only in extras share one
            // PendingIntent, and the newest notification's extras overwrite the older ones.
            if (openChatbox)
            {
                Intent crispIntent = createChatIntent(context, website, session);
                back.addNextIntent(crispIntent);
            } else
            {
                // When the chatbox is not opened, the Crisp extras go on the top intent, normally
                // the launcher. The app can then detect the tap with isCrispIntent and call
                // openChatbox itself. An empty stack is left as it is.
                int index = back.getIntentCount();
                if (index > 0)
                {
                    Intent last = back.editIntentAt(index - 1);
                    if (last != null)
                        putCrispExtras(last, website, session);
                }
            }
        }

        // Create pending intent for back stack.
        return back != null ? back.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, null) : null;
    }

    /**
     * Create default back stack built with the application launcher intent.
     *
     * @param context Application context.
     * @return Back stack. Can be null if the launcher intent is not found.
     */
    @Nullable
    private static TaskStackBuilder createBackStack(Context context)
    {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the package has no launcher activity. The notification is then built without a
        // tap action.
        if (intent != null)
        {
            builder.addNextIntent(intent);
            return builder;
        } else return null;
    }

    /**
     * Create intent for application.
     *
     * @param context Application context.
     * @param website Website ID.
     * @param session Session ID.
     * @return Activity intent.
     */
    private static Intent createChatIntent(Context context, @NonNull String website, @Nullable String session)
    {
        // User clicked on the push notification
        Intent intent = new Intent(context, ChatActivity.class);
        // Reuse the chat activity if it is already in the stack, clearing activities above it
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Provide crisp data when needed.
        putCrispExtras(intent, website, session);
        // SINGLE_TOP with CLEAR_TOP delivers the tap to an existing ChatActivity through
        // onNewIntent and removes activities above it, instead of stacking a second chat.
        return intent;
    }

    /**
     * Add Crisp extras to intent.
     *
     * @param intent  Application or back stack intent.
     * @param website Website ID.
     * @param session Session ID.
     */
    private static void putCrispExtras(@NonNull Intent intent, @NonNull String website, @Nullable String session)
    {
        // Mark the intent as a Crisp one and attach its website and session.
        intent.putExtra(KEY_SENDER, SENDER_CRISP);
        intent.putExtra(KEY_WEBSITE_ID, website);
        intent.putExtra(KEY_SESSION_ID, session);
    }

    /**
     * Extracts notification sound URI.
     *
     * @param context Application context.
     * @return Notification sound URI.
     */
    private static Uri getNotificationSound(Context context)
    {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + DimensionUtils.getRawResourceId(context, "crisp_chat_message_receive"));
    }

    /**
     * Extracts notification icon resource ID.
     *
     * @param context Application context.
     * @return Notification icon resource ID.
     */
    private static int getNotificationIcon(Context context)
    {
        int iconResourceId;
        Bundle metaData = getMetaData(context);
        // Reuses Firebase's default notification icon meta-data when the app declares it.
        // Otherwise the SDK icon is used.
        if (metaData != null)
            iconResourceId = metaData.getInt(META_NOTIFICATION_ICON, R.drawable.crisp_sdk_notification_icon);
        else
            iconResourceId = R.drawable.crisp_sdk_notification_icon;
        return iconResourceId;
    }

    /**
     * Get the notification color. The color is either retrieved from metadata, or extracted from the Crisp theme color extraction.
     *
     * @param context   Application context.
     * @param websiteId Website ID.
     * @return Notification color.
     */
    private static int getNotificationColor(Context context, String websiteId)
    {
        int colorResourceId;
        Bundle metaData = getMetaData(context);
        if (metaData != null)
            colorResourceId = metaData.getInt(META_NOTIFICATION_COLOR, 0);
        else
            colorResourceId = 0;
        // Zero means the meta-data key is missing or not an int, so the website's theme color is
        // used. A non-zero value is treated as a color resource id, not a color.
        return colorResourceId != 0
                ? context.getResources().getColor(colorResourceId)
                : ThemeHelper.INSTANCE.getThemeColor(context, websiteId).getRegular(context, websiteId);
    }

    /**
     * Checks if a session with the provided website ID and session ID is current.
     *
     * @param context   Application context.
     * @param websiteId Crisp notification website ID.
     * @param sessionId Crisp notification session ID.
     * @see AppComponents#getSessionJoinedEvent()
     */
    private static boolean matchesCurrentSession(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId)
    {
        AppComponents components = AppComponents.getInstance(context);
        String appWebsiteId = components.getWebsiteId();
        SessionJoinedEvent appSession = components.getSessionJoinedEvent();
        // With no current session, only a notification without session_id can match, and only if
        // its website is the loaded one.
        String appSessionId = appSession != null ? appSession.getSessionId() : null;
        // Websites and sessions are the same.
        return Objects.equals(websiteId, appWebsiteId) && Objects.equals(sessionId, appSessionId);
    }

    /**
     * Checks if a session is stored in the client for the given website.
     *
     * @param context   Application context.
     * @param websiteId Crisp notification website ID.
     * @param sessionId Crisp notification session ID.
     * @see AppComponents#getSession(String)
     */
    private static boolean sessionExists(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId)
    {
        // A null website can never have a stored session. Returning early also keeps a null key
        // away from getSession.
        if (websiteId == null) return false;
        AppComponents components = AppComponents.getInstance(context);
        SessionJoinedEvent appSession = components.getSession(websiteId);
        String appSessionId = appSession != null ? appSession.getSessionId() : null;
        // The stored session of this website is the same.
        return Objects.equals(sessionId, appSessionId);
    }

    /**
     * Checks if an active notification is tagged with the given website ID.
     *
     * @param context   Application context.
     * @param websiteId Crisp notification website ID.
     */
    private static boolean hasActiveNotification(Context context, String websiteId)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
        // A null array is treated as no active notifications. Only this app's notifications are
        // returned, so tags of other apps never match.
        Iterable<StatusBarNotification> notifications = activeNotifications != null ? Arrays.asList(activeNotifications) : new ArrayList<>();
        for (StatusBarNotification notification : notifications)
        {
            if (websiteId.equals(notification.getTag())) return true;
        }
        return false;
    }

    /**
     * Extracts the application's metadata.
     *
     * @param context Application context.
     * @return Application metadata.
     */
    @Nullable
    private static Bundle getMetaData(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the manifest declares no meta-data, and callers then fall back to SDK
            // defaults.
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always installed, but the checked exception still has to be
            // handled. Null leads to the same defaults.
            return null;
        }
    }

    /**
     * Callback method for FCM token fetching completion.
     *
     * @param listener FCM token listener.
     * @param task     Task holding the result.
     */
    private static void onTokenFetched(@NonNull TokenListener listener, @NonNull Task<String> task)
    {
        // getResult is read only on success, because Task.getResult throws on a failed task. The
        // listener is always called, with null on failure.
        String token = task.isSuccessful() ? task.getResult() : null;
        if (token != null)
        {
            boolean verbose = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            // The token itself is logged only at DEBUG level or more verbose.
            Crisp.log(Logger.Level.INFO, "Crisp", "FCM registration token fetched" + (verbose ? " " + token : ""));
        } else
        {
            Exception ex = task.getException();
            String message = ex != null ? ex.getLocalizedMessage() : null;
            Crisp.log(Logger.Level.WARN, "Crisp", "FCM registration token fetch failed" + (message != null ? " (cause: " + message + ")" : ""));
        }
        listener.onToken(token);
    }

}
