package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.event.SessionPurgeEvent;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.util.ChatboxHelper;
import im.crisp.client.internal.util.SessionUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.z.JsonUtils;
import im.crisp.client.internal.helper.LogcatLogger;
import im.crisp.client.internal.z.MessageFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Crisp SDK entry point.
 */
public final class Crisp {

    /**
     * Log tag.
     */
    public static final String TAG = "Crisp";
    private static final String SDK_VERSION = "2.0.25";
    private static Logger.Level logLevel = Logger.Level.WARN;
    private static LogcatLogger defaultLogger = new LogcatLogger();
    /**
     * Copy-on-write iteration in log() works on a snapshot, so adding a logger while messages are
     * being logged does not disturb the loop.
     */
    private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<Logger>(Collections.singleton(defaultLogger));
    private static final JsonObject sessionData = new JsonObject();
    private static final ArrayList<SessionEvent> pendingSessionEvents = new ArrayList<>();
    private static final ArrayList<Content> pendingMessages = new ArrayList<>();
    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();
    /**
     * Keys are 1 to 50 characters of letters, digits, underscore or hyphen. For example,
     * "plan_tier-2" passes, while "plan tier" (space) and a 51-character key fail.
     */
    private static final Pattern sessionKeyPattern = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");
    private static Context appContext;
    private static String userEmail;
    private static String userEmailSignature;
    private static String userPhone;
    private static String userNickname;
    private static String userAvatar;
    private static Company userCompany;
    /**
     * Not final because an overwrite while unloaded replaces the whole list.
     */
    private static ArrayList<String> pendingSessionSegments = new ArrayList<>();
    private static boolean replaceSessionSegments;
    private static boolean socketConnected;
    private static boolean sessionLoaded;
    private static boolean chatboxOpened;
    private static boolean helpdeskPending;
    private static StateEvent.Article pendingHelpdeskArticle;
    private static String pendingBotScenario;

    /**
     * Configuration is only applied while the socket is disconnected. With storeTokenID false the
     * stored token is left untouched, and with true and a null tokenID it is cleared.
     */
    private static void applyConfiguration(Context context, String websiteID, String tokenID, boolean storeTokenID) {
        if (Crisp.socketConnected) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Crisp.configure called while socket is already connected, ignoring...");
            return;
        }
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        String currentWebsiteID = components.getWebsiteId();
        // This is read before setWebsiteId overwrites it. A missing stored ID counts as a change,
        // so calls cached before the first configure are always discarded here.
        boolean websiteChanged = (currentWebsiteID == null || !currentWebsiteID.equals(websiteID));
        components.setWebsiteId(websiteID);
        if (storeTokenID) {
            components.setTokenId(tokenID);
        }
        if (websiteChanged) {
            Crisp.resetSessionState();
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Website has changed, any waiting calls has been cleared...");
        }
    }

    public static void addCallback(EventsCallback callback) {
        synchronized (Crisp.callbacks) {
            if (Crisp.indexOfCallback(callback) == -1) {
                Crisp.callbacks.add(callback);
            } else {
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Callback is already added, aborting...");
            }
        }
    }

    /**
     * Adds a logger to the list of loggers. The default logger is removed once another logger is added.
     *
     * @param logger The logger that will be actually used to log the messages.
     */
    public static void addLogger(Logger logger) {
        // Duplicate detection uses equals, so an equal logger is never registered twice.
        if (Crisp.loggers.contains(logger)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Logger already added, ignoring...");
            return;
        }
        // The default logger is removed only on the first successful add. It is then nulled so
        // later additions keep every custom logger.
        if (Crisp.loggers.add(logger) && Crisp.defaultLogger != null) {
            Crisp.loggers.remove(Crisp.defaultLogger);
            Crisp.defaultLogger = null;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Logger " + logger + " added");
        }
    }

    private static void openHelpdeskWhenReady(SettingsEvent settingsEvent) {
        if (Crisp.chatboxOpened) {
            if (settingsEvent.isHelpdeskEnabled()) {
                ChatController.getInstance().openHelpdesk();
            } else {
                boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Helpdesk link is disabled or Helpdesk is not configured for website" + (debug ? (" " + settingsEvent.getHelpdeskUrl()) : "") + ", aborting...");
            }
            // As with articles, the pending search is cleared whether or not the Helpdesk could be
            // opened.
            Crisp.helpdeskPending = false;
            return;
        }
        // A search request supersedes any cached article, mirroring openHelpdeskArticle clearing
        // the search flag.
        Crisp.pendingHelpdeskArticle = null;
        Crisp.helpdeskPending = true;
        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
    }

    public static void clearSession(Context context) {
        Crisp.resetSessionState();
        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session reset has been requested, any waiting calls has been cleared...");
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        components.resetSession();
    }

    /**
     * Configures the website identifier ("website ID"). When the website ID differs from the one currently stored,
     * all waiting calls (cached user details, session data, events, segments, messages and bot scenario) are cleared.
     * <p>
     * The call is ignored while the socket is connected.
     *
     * @param context   The Context.
     * @param websiteID The website identifier.
     */
    public static void configure(Context context, String websiteID) {
        Crisp.applyConfiguration(context, websiteID, null, false);
    }

    /**
     * Stores the application context of the given Context.
     *
     * @param context The Context.
     */
    public static void init(Context context) {
        Crisp.appContext = context.getApplicationContext();
    }

    /**
     * Get the log level.
     */
    public static Logger.Level getLogLevel() {
        return Crisp.logLevel;
    }

    /**
     * Enables or disables notifications for the configured website.
     * <p>
     * The call is ignored when no website is configured or while the socket is connected.
     *
     * @param context The Context.
     * @param enabled Whether the notifications for current website are enabled or not.
     */
    public static void enableNotifications(Context context, boolean enabled) {
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        // Notification settings follow the same window as setTokenID: a website must be configured
        // and the socket disconnected.
        if (!Crisp.socketConnected && (components.getWebsiteId() != null)) {
            components.setNotificationsEnabled(enabled);
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "No website has been configured or socket is already connected, aborting...");
        }
    }

    /**
     * Sets the socket as connected.
     */
    public static void markSocketConnected() {
        Crisp.socketConnected = true;
    }

    /**
     * Sets the socket as disconnected.
     */
    public static void markSocketDisconnected() {
        // Losing the socket also unloads the session, so calls made from now on are cached until
        // the next onSessionLoaded.
        Crisp.socketConnected = false;
        Crisp.sessionLoaded = false;
    }

    /**
     * Get the SDK version.
     */
    public static String getSDKVersion() {
        return Crisp.SDK_VERSION;
    }

    /**
     * Gets the current session identifier.
     *
     * @param context The Context.
     * @return The session identifier, or null if the session is not loaded yet.
     */
    public static String getSessionIdentifier(Context context) {
        // Returns null while unloaded, and also when no joined event is stored.
        if (!Crisp.sessionLoaded) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Session is not loaded yet");
            return null;
        }

        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        SessionJoinedEvent sessionJoinedEvent = components.getSessionJoinedEvent();
        return sessionJoinedEvent != null ? sessionJoinedEvent.getSessionId() : null;
    }

    private static void flushSessionEvents() {
        ChatController.getInstance().sendSessionEvents(Crisp.pendingSessionEvents);
        Crisp.pendingSessionEvents.clear();
    }

    private static void flushSessionData() {
        ChatController controller = ChatController.getInstance();
        // The cached data is cleared only when sendSessionData reports success. Otherwise it stays
        // for the next session load. Events and messages below are cleared unconditionally.
        if (controller.sendSessionData(Crisp.sessionData)) {
            JsonUtils.clearMembers(Crisp.sessionData);
        }
    }

    private static void flushMessages() {
        ChatController.getInstance().sendMessages(Crisp.pendingMessages);
        Crisp.pendingMessages.clear();
    }

    /**
     * Opens a Helpdesk article. The request is cached until the chatbox is opened and the website settings are loaded.
     *
     * @param context    The application context.
     * @param categoryID The category identifier.
     * @param articleID  The article identifier.
     */
    public static void openHelpdeskArticle(Context context, String categoryID, String articleID) {
        Crisp.openHelpdeskArticle(context, categoryID, articleID, null, null);
    }

    public static void pushSessionEvent(SessionEvent sessionEvent) {
        Crisp.pushSessionEvents(new ArrayList<>(Collections.singleton(sessionEvent)));
    }

    public static void pushSessionEvents(List<SessionEvent> sessionEvents) {
        if (!Crisp.sessionLoaded) {
            // The elements are copied into the queue, so later changes to the caller's list do not
            // affect what is flushed.
            Crisp.pendingSessionEvents.addAll(sessionEvents);
            boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, appending session events" + (debug ? (": " + sessionEvents) : "") + "...");
            return;
        }
        ChatController.getInstance().sendSessionEvents(sessionEvents);
    }

    public static void removeCallback(EventsCallback callback) {
        synchronized (Crisp.callbacks) {
            int index = Crisp.indexOfCallback(callback);
            if (index > -1) {
                Crisp.callbacks.remove(index);
            } else {
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Callback not found, aborting...");
            }
        }
    }

    /**
     * Resets the chat session state: clears all waiting calls and the stored session.
     * <p>
     * If the chatbox is opened, a purge is requested from the app instead.
     *
     * @param context The Context.
     */
    public static void resetChatSession(Context context) {
        // With the chatbox open, the purge request goes to the running chat and local cached calls
        // are kept. They are cleared only in the closed branch.
        if (Crisp.chatboxOpened) {
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Chatbox is already opened, requesting purge from app...");
            ChatController.getInstance().sendEvent(new SessionPurgeEvent());
        } else {
            Crisp.clearSession(context);
        }
    }

    /**
     * Runs a Crisp chatbot scenario. The scenario is cached until the session is loaded.
     *
     * @param scenario The scenario.
     */
    public static void runBotScenario(String scenario) {
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            // Only the most recent scenario is kept; each call while unloaded replaces the
            // previous one.
            Crisp.pendingBotScenario = scenario;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching bot scenario" + (debug ? (" " + scenario) : "") + "...");
            return;
        }
        ChatController.getInstance().runBotScenario(scenario);
        // This clears the value cached before loading, since onSessionLoaded replays it through
        // this method.
        Crisp.pendingBotScenario = null;
    }

    /**
     * Opens the Helpdesk. The request is cached until the chatbox is opened and the website settings are loaded.
     *
     * @param context The application context.
     */
    public static void searchHelpdesk(Context context) {
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        SettingsEvent settingsEvent = components.getSettingsEvent();
        if (settingsEvent != null) {
            Crisp.openHelpdeskWhenReady(settingsEvent);
        } else {
            // Without settings, the search is cached in place of any article. onSettingsLoaded or
            // onChatboxOpened replays it.
            Crisp.pendingHelpdeskArticle = null;
            Crisp.helpdeskPending = true;

            String reason = ((components.getWebsiteId() != null) ? "Website settings are not loaded yet" : "No website is configured");
            Crisp.log(Logger.Level.INFO, Crisp.TAG, (reason + ", caching Open Helpdesk..."));
        }
    }

    /**
     * Sets the minimum level of the logs passed to the loggers.
     *
     * @param level log level.
     */
    public static void setLogLevel(Logger.Level level) {
        Crisp.logLevel = level;
        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Log level set to " + level);
    }

    public static void setSessionBool(String key, boolean value) {
        if (!Crisp.isValidSessionKey(key)) {
            return;
        }
        if (!Crisp.sessionLoaded) {
            boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, appending session data" + (debug ? (" {\"" + key + "\": " + value + "}") : "") + "...");
            // JsonObject.add replaces an existing member, so repeated calls for one key while
            // unloaded keep only the last value.
            Crisp.sessionData.add(key, new JsonPrimitive(value));
            return;
        }
        ChatController.getInstance().setSessionBool(key, value);
    }

    public static void setSessionInt(String key, int value) {
        if (!Crisp.isValidSessionKey(key)) {
            return;
        }
        if (!Crisp.sessionLoaded) {
            boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, appending session data" + (debug ? (" {\"" + key + "\": " + value + "}") : "") + "...");
            Crisp.sessionData.add(key, new JsonPrimitive(value));
            return;
        }
        ChatController.getInstance().setSessionInt(key, value);
    }

    public static void setSessionSegment(String segment) {
        Crisp.setSessionSegment(segment, false);
    }

    public static void setSessionSegments(List<String> segments) {
        Crisp.setSessionSegments(segments, false);
    }

    public static void setSessionString(String key, String value) {
        if (!Crisp.isValidSessionKey(key)) {
            return;
        }
        if (!Crisp.sessionLoaded) {
            boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, appending session data" + (debug ? (" {\"" + key + "\": \"" + value + "\"}") : "") + "...");
            // A null value is cached as JSON null so the key is still sent on flush.
            Crisp.sessionData.add(key, (value == null) ? JsonNull.INSTANCE : new JsonPrimitive(value));
            return;
        }
        ChatController.getInstance().setSessionString(key, value);
    }

    /**
     * Sets the token identifier.
     * <p>
     * The call is ignored before a website is configured or while the socket is connected.
     *
     * @param context The Context.
     * @param tokenID The token identifier.
     */
    public static void setTokenID(Context context, String tokenID) {
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());

        // The token can only be changed after a website is configured and before the socket
        // connects.
        if (!Crisp.socketConnected && (components.getWebsiteId() != null)) {
            components.setTokenId(tokenID);
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Crisp.setTokenID called before Crisp.configure or while socket is already connected, ignoring...");
        }
    }

    /**
     * Sets the user avatar. The avatar is cached until the session is loaded; if reporting it fails, it is kept
     * and retried on the next session loading.
     *
     * @param avatarUrl The avatar URL.
     * @return false if the URL is invalid, true otherwise.
     */
    public static boolean setUserAvatar(String avatarUrl) {
        URL avatar = MessageFormatter.toUrl(avatarUrl);
        // An unparsable URL is rejected before caching, so only valid URLs reach the cache and
        // false means nothing was stored.
        if (avatar == null) {
            return false;
        }

        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            // While unloaded the latest value replaces any cached one. onSessionLoaded replays it
            // only when non-null.
            Crisp.userAvatar = avatarUrl;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching user avatar" + (debug ? (" " + avatarUrl) : "") + "...");
        } else if (ChatController.getInstance().setUserAvatar(avatar)) {
            // Avatar can be saved, remove pending avatar
            Crisp.userAvatar = null;
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to set user avatar" + (debug ? (" " + avatarUrl) : "") + ". We'll retry automatically on next session loading or try again later");
        }

        return true;
    }

    public static void setUserCompany(Company company) {
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            // A null company while unloaded clears the cached one, since onSessionLoaded skips
            // null values.
            Crisp.userCompany = company;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching user company" + (debug ? (" " + company) : "") + "...");
        } else if (ChatController.getInstance().setUserCompany(company)) {
            // Company can be saved, remove pending company
            Crisp.userCompany = null;
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to set user company" + (debug ? (" " + company) : "") + ". We'll retry automatically on next session loading or try again later");
        }
    }

    /**
     * Sets the user email address. The address is cached until the session is loaded; if reporting it fails, it is
     * kept and retried on the next session loading.
     *
     * @param email The user's email address.
     * @return false if the email does not match the platform pattern, true otherwise.
     */
    public static boolean setUserEmail(String email) {
        return Crisp.setUserEmail(email, null);
    }

    /**
     * Sets the user nickname. The nickname is cached until the session is loaded; if reporting it fails, it is kept
     * and retried on the next session loading.
     *
     * @param nickname The user's nickname.
     */
    public static void setUserNickname(String nickname) {
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            Crisp.userNickname = nickname;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching user nickname" + (debug ? (" " + nickname) : "") + "...");
        } else if (ChatController.getInstance().setUserNickname(nickname)) {
            // Nickname can be saved, remove pending nickname
            Crisp.userNickname = null;
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to set user nickname" + (debug ? (" " + nickname) : "") + ". We'll retry automatically on next session loading or try again later");
        }
    }

    /**
     * Sets the user phone number. The number is cached until the session is loaded; if reporting it fails, it is kept
     * and retried on the next session loading.
     *
     * @param phone The user's phone number.
     * @return false if the phone number does not match the platform pattern, true otherwise.
     */
    public static boolean setUserPhone(String phone) {
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // An invalid number is rejected before it can replace the cached value.
        if (!MessageFormatter.isValidPhone(phone)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "User phone " + (debug ? (phone + " ") : "") + "does not match platform pattern " + Patterns.PHONE + ", aborting...");
            return false;
        }

        if (!Crisp.sessionLoaded) {
            Crisp.userPhone = phone;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching user phone" + (debug ? (" " + phone) : "") + "...");
        } else if (ChatController.getInstance().setUserPhone(phone)) {
            // Phone can be saved, remove pending phone
            Crisp.userPhone = null;
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to set user phone" + (debug ? (" " + phone) : "") + ". We'll retry automatically on next session loading or try again later");
        }
        return true;
    }

    public static void showMessage(Content messageContent) {
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!Crisp.sessionLoaded) {
            // Cached messages are sent in the order they were shown.
            Crisp.pendingMessages.add(messageContent);
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching local message" + (debug ? (" " + messageContent) : "") + "...");
            return;
        }
        ChatController.getInstance().sendMessages(Collections.singletonList(messageContent));
    }

    /**
     * Configures the website identifier like {@link #configure(Context, String)}; when {@code resetTokenID} is true,
     * the stored token identifier is also cleared.
     *
     * @param context      The Context.
     * @param websiteID    The website identifier.
     * @param resetTokenID Whether the stored token identifier is cleared.
     */
    public static void configure(Context context, String websiteID, boolean resetTokenID) {
        // Passing resetTokenID as storeTokenID with a null token means true clears the stored
        // token and false keeps it.
        Crisp.applyConfiguration(context, websiteID, null, resetTokenID);
    }

    /**
     * Configures the website identifier like {@link #configure(Context, String)} and stores the given token
     * identifier.
     *
     * @param context   The Context.
     * @param websiteID The website identifier.
     * @param tokenID   The token identifier.
     */
    public static void configure(Context context, String websiteID, String tokenID) {
        Crisp.applyConfiguration(context, websiteID, tokenID, true);
    }

    public static Context getContext() {
        return appContext;
    }

    public static void onMessageSent(Message message) {
        Crisp.notifyMessageSent(message);
    }

    /**
     * Opens a Helpdesk article in the given locale. The request is cached until the chatbox is opened and the website
     * settings are loaded.
     *
     * @param context    The application context.
     * @param categoryID The category identifier.
     * @param articleID  The article identifier.
     * @param locale     The locale.
     */
    public static void openHelpdeskArticle(Context context, String categoryID, String articleID, String locale) {
        Crisp.openHelpdeskArticle(context, categoryID, articleID, locale, null);
    }

    /**
     * Opens a Helpdesk article. The request is cached until the chatbox is opened and the website settings are loaded.
     *
     * @param context    The application context.
     * @param categoryID The category identifier.
     * @param articleID  The article identifier.
     * @param locale     The locale.
     * @param title      The article title.
     */
    public static void openHelpdeskArticle(Context context, String categoryID, String articleID, String locale, String title) {
        Crisp.helpdeskPending = false;
        // The article is cached before any attempt, so it survives until openArticleWhenReady runs
        // with the chatbox open. A pending Helpdesk search is cancelled because only one Helpdesk
        // request is kept.
        Crisp.openArticleOrCache(context, Crisp.pendingHelpdeskArticle = new StateEvent.Article(categoryID, articleID, locale, title));
    }

    public static void setSessionSegment(String segment, boolean overwrite) {
        Crisp.setSessionSegments(Collections.singletonList(segment), overwrite);
    }

    public static void setSessionSegments(List<String> segments, boolean overwrite) {
        // The copy keeps the caller's list unchanged, because sanitizeSegments edits and removes
        // in place. It also allows immutable input such as the singletonList from
        // setSessionSegment. onSessionLoaded passes pendingSessionSegments itself, so the copy is
        // taken before that list is cleared on success.
        ArrayList<String> sanitized = new ArrayList<>(segments);
        Crisp.sanitizeSegments(sanitized);
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!Crisp.sessionLoaded) {
            if (overwrite) {
                // Overwrite replaces the whole cached list and sets the replace flag. A later
                // append leaves the flag set, so the combined list still replaces on flush. For
                // example, overwrite ["a"] then append ["b"] sends ["a","b"] with overwrite true.
                Crisp.pendingSessionSegments = new ArrayList<>(segments);
                Crisp.replaceSessionSegments = true;
                Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, setting session segments" + (debug ? (": " + sanitized) : "") + "...");
            } else {
                Crisp.pendingSessionSegments.addAll(segments);
                Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, appending session segments" + (debug ? (": " + sanitized) : "") + "...");
            }

            return;
        }

        // The cache is cleared only when the send is accepted. A rejected send keeps the cached
        // segments and flag for the next session load.
        if (ChatController.getInstance().sendSessionSegments(sanitized, overwrite)) {
            Crisp.pendingSessionSegments.clear();
            Crisp.replaceSessionSegments = false;
        }
    }

    /**
     * Sets the user email address and signature. The address is cached until the session is loaded; if reporting it
     * fails, it is kept and retried on the next session loading.
     *
     * @param email     The user's email address.
     * @param signature The email signature, or null to not set it.
     * @return false if the email does not match the platform pattern, true otherwise.
     */
    public static boolean setUserEmail(String email, String signature) {
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // Validation comes before caching, so an invalid address never replaces a cached one. The
        // method returns true even when the later send fails.
        if (!MessageFormatter.isValidEmail(email)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "User email " + (debug ? (email + " ") : "") + "does not match platform pattern " + Patterns.EMAIL_ADDRESS + ", aborting...");
            return false;
        }

        if (!Crisp.sessionLoaded) {
            Crisp.userEmail = email;
            // The signature is cached together with the email, and a null signature replaces any
            // earlier cached one.
            Crisp.userEmailSignature = signature;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session is not loaded yet, caching user email" + (debug ? (" " + email) : "") + "...");
        } else if (ChatController.getInstance().setUserEmail(email, signature)) {
            // Email can be saved, remove pending email
            Crisp.userEmail = null;
            Crisp.userEmailSignature = null;
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to set user email" + (debug ? (" " + email) : "") + ". We'll retry automatically on next session loading or try again later");
        }

        return true;
    }

    private static boolean isValidSessionKey(String key) {
        // A null key makes matcher throw NullPointerException rather than returning false.
        boolean matches = Crisp.sessionKeyPattern.matcher(key).matches();
        if (!matches) {
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Trying to set session data with invalid \"" + key + "\" key, ignoring...\nSession data key must match the " + Crisp.sessionKeyPattern.pattern() + " pattern");
        }
        return matches;
    }

    public static void onMessageReceived(Message message) {
        Crisp.notifyMessageReceived(message);
    }

    /**
     * The caller must hold the callbacks lock. Matching uses equals, so a null callback throws
     * NullPointerException once the list is non-empty.
     */
    private static int indexOfCallback(EventsCallback callback) {
        for (int index = 0, size = Crisp.callbacks.size(); index < size; index++) {
            if (callback.equals(Crisp.callbacks.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Called when the chatbox closes.
     */
    public static void onChatboxClosed(Context context) {
        // The flag is cleared before callbacks run, so a callback sees the chatbox as closed.
        Crisp.chatboxOpened = false;
        ChatboxHelper.resetChatbox();
        Crisp.notifyChatClosed();
    }

    /**
     * Dispatches a no-argument callback.
     */
    private static void dispatchCallback(Method method) {
        Crisp.dispatchCallbackWithArg(method, null);
    }

    private static void dispatchCallbackWithArg(Method method, Object arg) {
        // Callbacks run while the list lock is held. The lock is reentrant, so a callback on this
        // thread can still reach addCallback or removeCallback. The loop walks a copy, so such a
        // change skips no callback and takes effect from the next dispatch.
        synchronized (Crisp.callbacks) {
            for (EventsCallback callback : new ArrayList<>(Crisp.callbacks)) {
                // Exceptions thrown inside a callback arrive wrapped in InvocationTargetException
                // and are logged. The loop then continues, so one failing callback does not stop
                // the others.
                try {
                    if (method.getParameterCount() == 1) {
                        method.invoke(callback, arg);
                    } else {
                        method.invoke(callback);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to call EventsCallback." + method.getName() + " on " + (arg != null ? arg.getClass().getSimpleName() : "null"));
                }
            }
        }
    }

    /**
     * Notifies the registered callbacks of a received notification.
     *
     * @param data The notification data dictionary.
     */
    public static void notifyNotification(Map<String, String> data) {
        Crisp.notifyNotificationReceived(data);
    }

    private static void notifySessionLoaded(String sessionID) {
        try {
            // The method is looked up on each call. If it is missing, only a debug message is
            // logged and no callback runs.
            Method method = EventsCallback.class.getMethod("onSessionLoaded", String.class);
            Crisp.dispatchCallbackWithArg(method, sessionID);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
    }

    private static void notifyChatOpened() {
        try {
            Method method = EventsCallback.class.getMethod("onChatOpened");
            Crisp.dispatchCallback(method);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "EventsCallback.onChatOpened() method not found");
        }
    }

    private static void notifyMessageSent(Message message) {
        try {
            Method method = EventsCallback.class.getMethod("onMessageSent", Message.class);
            Crisp.dispatchCallbackWithArg(method, message);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
    }

    private static void notifyChatClosed() {
        try {
            Method method = EventsCallback.class.getMethod("onChatClosed");
            Crisp.dispatchCallback(method);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "EventsCallback.onChatClosed() method not found");
        }
    }

    private static void notifyMessageReceived(Message message) {
        try {
            Method method = EventsCallback.class.getMethod("onMessageReceived", Message.class);
            Crisp.dispatchCallbackWithArg(method, message);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
    }

    private static void notifyNotificationReceived(Map<String, String> data) {
        try {
            Method method = EventsCallback.class.getMethod("onNotificationReceived", Map.class);
            Crisp.dispatchCallbackWithArg(method, data);
        } catch (NoSuchMethodException e) {
            Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "EventsCallback.onNotificationReceived(Map) method not found");
        }
    }

    /**
     * Logs a throwable at error level.
     *
     * @param tag       The log tag.
     * @param throwable The throwable to log.
     */
    public static void logError(String tag, Throwable throwable) {
        // Throwables are only passed on when the configured level admits errors.
        if (Crisp.getLogLevel().isAtLeast(Logger.Level.ERROR)) {
            for (Logger logger : Crisp.loggers) {
                logger.log(tag, throwable);
            }
        }
    }

    public static void log(Logger.Level level, String tag, String message) {
        // Each message is checked against the configured level before any logger sees it.
        if (Crisp.getLogLevel().isAtLeast(level)) {
            for (Logger logger : Crisp.loggers) {
                logger.log(level, tag, message);
            }
        }
    }

    public static void registerPushToken(Context context, String registrationID) {
        // Unlike the other setters, the token is not cached while the session is unloaded. The
        // call is dropped.
        if (Crisp.sessionLoaded) {
            ChatController.getInstance().registerPushToken(context, registrationID);
        }
    }

    public static void onSessionLoaded(String sessionID) {
        // The flag is set before the cached values are replayed, so each setter called below takes
        // its send path instead of caching the value again. Moving this line after the replays
        // would leave every cached call stuck in the cache.
        Crisp.sessionLoaded = true;
        Crisp.notifySessionLoaded(sessionID);

        // Auto-set avatar that could not be sent before new session was loaded
        if (Crisp.userAvatar != null) {
            Crisp.setUserAvatar(Crisp.userAvatar);
        }

        // Auto-set company
        if (Crisp.userCompany != null) {
            Crisp.setUserCompany(Crisp.userCompany);
        }

        // Auto-set email
        if (Crisp.userEmail != null) {
            Crisp.setUserEmail(Crisp.userEmail, Crisp.userEmailSignature);
        }

        // Auto-set nickname
        if (Crisp.userNickname != null) {
            Crisp.setUserNickname(Crisp.userNickname);
        }

        // Auto-set phone
        if (Crisp.userPhone != null) {
            Crisp.setUserPhone(Crisp.userPhone);
        }

        // Auto-set custom session data that could not be sent before new session was loaded
        if (!JsonUtils.hasNoMembers(Crisp.sessionData)) {
            // Data is sent before events, segments, messages and the bot scenario, in the order
            // listed here.
            Crisp.flushSessionData();
        }

        // Auto-send custom session events that could not be sent before new session was loaded
        if (!Crisp.pendingSessionEvents.isEmpty()) {
            Crisp.flushSessionEvents();
        }

        // Auto-set custom session segments
        if (!Crisp.pendingSessionSegments.isEmpty()) {
            // The flag chosen while unloaded decides whether the cached segments replace or extend
            // the session's segments.
            Crisp.setSessionSegments(Crisp.pendingSessionSegments, Crisp.replaceSessionSegments);
        }

        // Auto-send locally-crafted message that could not be sent before new session was loaded
        if (!Crisp.pendingMessages.isEmpty()) {
            Crisp.flushMessages();
        }

        // Auto-run chatbot scenario
        if (Crisp.pendingBotScenario != null) {
            Crisp.runBotScenario(Crisp.pendingBotScenario);
        }
    }

    // Sanitizes each segment, removing the ones that are rejected
    private static void sanitizeSegments(List<String> segments) {
        // Segments rejected by the sanitizer are logged and removed, so the list can shrink, or
        // become empty if all are rejected.
        for (ListIterator<String> iter = segments.listIterator(); iter.hasNext(); ) {
            String segment = iter.next();
            try {
                iter.set(SessionUtils.trimQuotes(segment));
            } catch (IllegalArgumentException e) {
                Crisp.logError(TAG, e);
                iter.remove();
            }
        }
    }

    /**
     * This clears every cached call, including the helpdesk and bot scenario. The replace-segments
     * flag is reset too, so a later append does not overwrite.
     */
    private static void resetSessionState() {
        Crisp.userAvatar = null;
        Crisp.userCompany = null;
        Crisp.userEmail = null;
        Crisp.userEmailSignature = null;
        Crisp.userNickname = null;
        Crisp.userPhone = null;
        JsonUtils.clearMembers(Crisp.sessionData);
        Crisp.pendingSessionEvents.clear();
        Crisp.pendingSessionSegments.clear();
        Crisp.replaceSessionSegments = false;
        Crisp.pendingMessages.clear();
        Crisp.helpdeskPending = false;
        Crisp.pendingHelpdeskArticle = null;
        Crisp.pendingBotScenario = null;
    }

    public static void onChatboxOpened(Context context) {
        // The flag is set before the replay so openArticleOrCache and searchHelpdesk see an open
        // chatbox and act rather than cache again.
        Crisp.chatboxOpened = true;
        Crisp.notifyChatOpened();

        // Auto-open pending helpdesk article
        if (Crisp.pendingHelpdeskArticle != null) {
            Crisp.openArticleOrCache(context, Crisp.pendingHelpdeskArticle);
        }
        // Auto-open pending helpdesk search
        else if (Crisp.helpdeskPending) {
            Crisp.searchHelpdesk(context);
        }
    }

    private static void openArticleOrCache(Context context, StateEvent.Article article) {
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        SettingsEvent settingsEvent = components.getSettingsEvent();

        if (settingsEvent != null) {
            openArticleWhenReady(settingsEvent, article);
        } else {
            // The article itself was already cached by the caller, so only the reason is logged
            // here.
            String reason = ((components.getWebsiteId() != null) ? "Website settings are not loaded yet" : "No website is configured");
            Crisp.log(Logger.Level.INFO, Crisp.TAG, (reason + ", caching Open Helpdesk Article..."));
        }
    }

    private static void openArticleWhenReady(SettingsEvent settingsEvent, StateEvent.Article article) {
        // Opening needs both loaded settings and an open chatbox. onChatboxOpened and
        // onSettingsLoaded both call in here, so whichever of the two happens last performs the
        // open.
        if (Crisp.chatboxOpened) {
            if (settingsEvent.isHelpdeskEnabled()) {
                ChatController.getInstance().openArticle(article);
            } else {
                boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Helpdesk link is disabled or Helpdesk is not configured for website" + (debug ? (" " + settingsEvent.getHelpdeskUrl()) : "") + ", aborting...");
            }
            // The pending article is dropped once the chatbox is open, even when Helpdesk is
            // disabled, so a disabled Helpdesk is not retried.
            Crisp.pendingHelpdeskArticle = null;
        }
    }

    public static void onSettingsLoaded(SettingsEvent settingsEvent) {
        // Auto-open pending helpdesk article
        if (Crisp.pendingHelpdeskArticle != null) {
            Crisp.openArticleWhenReady(settingsEvent, Crisp.pendingHelpdeskArticle);
        }
        // Auto-open pending helpdesk search
        else if (Crisp.helpdeskPending) {
            Crisp.openHelpdeskWhenReady(settingsEvent);
        }
    }
}
