package im.crisp.client.internal.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.InputMessage;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * The SDK's store, one per application: the configured website and token, the notification
 * switch and push token, the joined session of each website (persisted), and the website's
 * settings once loaded (in memory).
 */
public final class AppComponents {

    private static final String PREFERENCES = "im.crisp.client.store";
    private static final String KEY_WEBSITE_ID = "website_id";
    private static final String KEY_TOKEN_ID = "token_id";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_NOTIFICATIONS = "notifications_";
    private static final String KEY_SESSION = "session_";

    @SuppressLint("StaticFieldLeak")
    private static AppComponents instance;

    private final Context context;
    private final SharedPreferences preferences;
    private volatile SettingsEvent settingsEvent;

    private AppComponents(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @NonNull
    public static synchronized AppComponents getInstance(@NonNull Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new AppComponents(appContext);
            Crisp.init(appContext);
        }
        return instance;
    }

    /**
     * The store of the application, or null before any {@link #getInstance(Context)}.
     */
    @Nullable
    public static synchronized AppComponents getInstance() {
        return instance;
    }

    @Nullable
    public String getWebsiteId() {
        return preferences.getString(KEY_WEBSITE_ID, null);
    }

    /**
     * A website other than the stored one drops the loaded settings, which belong to the old one.
     */
    public void setWebsiteId(@Nullable String websiteId) {
        String current = getWebsiteId();
        if (current == null || !current.equals(websiteId)) settingsEvent = null;
        preferences.edit().putString(KEY_WEBSITE_ID, websiteId).apply();
    }

    @Nullable
    public String getTokenId() {
        return preferences.getString(KEY_TOKEN_ID, null);
    }

    public void setTokenId(@Nullable String tokenId) {
        preferences.edit().putString(KEY_TOKEN_ID, tokenId).apply();
    }

    /**
     * Notifications are on unless turned off for the configured website.
     */
    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATIONS + getWebsiteId(), true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS + getWebsiteId(), enabled).apply();
    }

    /**
     * Whether the token differs from the last one registered with the chat service. The token is
     * recorded by {@link #setPushToken(String)} only once it has been sent, so a token that could
     * not be sent yet still counts as changed.
     */
    public boolean isTokenChanged(@NonNull String token) {
        return !token.equals(preferences.getString(KEY_PUSH_TOKEN, null));
    }

    public void setPushToken(@Nullable String token) {
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    /**
     * The joined session of the configured website.
     */
    @Nullable
    public SessionJoinedEvent getSessionJoinedEvent() {
        String websiteId = getWebsiteId();
        return websiteId != null ? getSession(websiteId) : null;
    }

    /**
     * The session stored for a website.
     */
    @Nullable
    public SessionJoinedEvent getSession(@NonNull String websiteId) {
        String json = preferences.getString(KEY_SESSION + websiteId, null);
        if (json == null) return null;
        try {
            return GsonProvider.getGson().fromJson(json, SessionJoinedEvent.class);
        } catch (JsonParseException e) {
            Crisp.logError(Crisp.TAG, e);
            return null;
        }
    }

    public void setSession(@NonNull String websiteId, @NonNull SessionJoinedEvent session) {
        preferences.edit().putString(KEY_SESSION + websiteId, GsonProvider.getGson().toJson(session)).apply();
    }

    /**
     * Forgets the session of the configured website and its messages.
     */
    public void resetSession() {
        preferences.edit().remove(KEY_SESSION + getWebsiteId()).apply();
        MessageCache.getInstance().clear();
    }

    @Nullable
    public SettingsEvent getSettingsEvent() {
        return settingsEvent;
    }

    public void setSettingsEvent(@Nullable SettingsEvent settingsEvent) {
        this.settingsEvent = settingsEvent;
    }
    // ==== Chat screen ====

    @Nullable
    private volatile BucketUrlUploadGenerateEvent pendingUpload;

    /**
     * The messages of the conversation.
     */
    @NonNull
    public MessageCache getChatStorage() {
        return MessageCache.getInstance();
    }

    /**
     * What is known of the session: its join, the settings, the pending operations.
     */
    @NonNull
    public AppComponents getSessionStorage() {
        return this;
    }

    /**
     * The newest field message the visitor has not answered yet, or null.
     */
    @Nullable
    public ChatMessage getPendingPrompt() {
        ChatMessage pending = null;
        for (ChatMessage message : MessageCache.getInstance().getMessages()) {
            if (!message.isFromVisitor() && message.getContent() instanceof InputMessage
                    && ((InputMessage) message.getContent()).getSubmittedValue() == null
                    && (pending == null || pending.getTimestamp().before(message.getTimestamp()))) {
                pending = message;
            }
        }
        return pending;
    }

    /**
     * The file being uploaded, from the upload request until the file message is sent.
     */
    @Nullable
    public BucketUrlUploadGenerateEvent getPendingUpload() {
        return pendingUpload;
    }

    public void setPendingUpload(@Nullable BucketUrlUploadGenerateEvent pendingUpload) {
        this.pendingUpload = pendingUpload;
    }

    public void clearPendingUpload() {
        pendingUpload = null;
    }
    /**
     * The pictures of the conversation, oldest first, as the gallery shows them.
     */
    @NonNull
    public java.util.List<AttachmentMessageParams> getGalleryItems() {
        java.util.List<ChatMessage> messages = MessageCache.getInstance().getMessages();
        messages.sort((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()));
        java.util.List<AttachmentMessageParams> items = new java.util.ArrayList<>();
        for (ChatMessage message : messages) {
            if (message.getContent() instanceof AttachmentMessageParams) {
                AttachmentMessageParams params = (AttachmentMessageParams) message.getContent();
                if (params.getMimeType() != null && params.getMimeType().startsWith("image/")) items.add(params);
            }
        }
        return items;
    }
}
