/*
 * Runs the chat as one shared instance. It loads the website's settings over REST, opens a
 * Socket.IO connection and joins the session. After that it turns socket events into cache updates
 * and listener calls, and turns app and screen actions into outbound events. Connection state
 * lives in socket, connecting, context and websiteId, guarded by the instance lock. connect has to
 * run first, because most other calls need the stored application context and websiteId. Messages
 * sit in the shared MessageCache keyed by fingerprint; updates, acknowledgements and read receipts
 * change those cached objects in place. Every listener call is posted through ThreadUtils, and
 * every send goes through emit, which returns false when no connected socket exists.
 */
package im.crisp.client.internal.chat;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.data.chat.ChatState.ChatStatus;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.data.chat.ChatState.GameAction;
import im.crisp.client.internal.events.GifsSearchEvent;
import im.crisp.client.internal.events.NoticeEvent;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.network.events.outbound.MessageReadEvent;
import im.crisp.client.internal.network.events.outbound.MessageUpdateEvent;
import im.crisp.client.internal.network.events.outbound.SessionStateEvent;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.GifItem;
import im.crisp.client.internal.picker.InputMessage;
import im.crisp.client.internal.util.ChatboxHelper;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.SdkUtils;
import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.events.AckEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.k.ChatEvents.ChatEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BotScenarioEvent;
import im.crisp.client.internal.network.events.outbound.PushTokenEvent;
import im.crisp.client.internal.network.events.outbound.SearchEvent;
import im.crisp.client.internal.network.events.outbound.SessionDataEvent;
import im.crisp.client.internal.network.events.outbound.SessionEventsEvent;
import im.crisp.client.internal.network.events.outbound.SessionJoinEvent;
import im.crisp.client.internal.network.events.outbound.SessionSegmentsEvent;
import im.crisp.client.internal.network.events.outbound.SessionUserUpdateEvent;
import im.crisp.client.internal.payload.VisitorInfo;
import im.crisp.client.internal.picker.AudioItem;
import im.crisp.client.internal.picker.MessageContent;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.rest.SettingsRest;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.update.MessageUpdate;
import im.crisp.client.internal.util.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The chat engine: loads the website's settings, keeps the socket to the chat service, joins the
 * session and carries the session's messages and updates both ways. Crisp's public calls reach
 * the service through it, and the chat screen listens to it.
 */
public final class ChatController {

    private static final String TAG = "CrispChat";
    /**
     * Overrides the socket URL that the settings prelude gives (for a chat service on this machine).
     */
    private static final String SOCKET_URL_PROPERTY = "crisp.socket.url";

    /**
     * Told on the main thread of what happens in the chat. Every method has an empty default.
     */
    public interface ChatEventListener {
        default void onSettings(@NonNull SettingsEvent settings) {}

        /**
         * Gets true when the socket connects, and false on a drop or after disconnect().
         */
        default void onConnectionChanged(boolean connectedToChat) {}

        default void onSessionJoined(@NonNull SessionJoinedEvent event) {}

        default void onSessionCleared() {}

        default void onMessageSent(@NonNull ChatMessage chatMessage) {}

        default void onMessageDelivered(@NonNull ChatMessage chatMessage) {}

        default void onMessageReceived(@NonNull ChatMessage chatMessage) {}

        /**
         * Called when a cached message's content has changed. The change comes either from a
         * service update or from updatePicker, updateInput or submitInput with notify set to true.
         */
        default void onMessageUpdated(@NonNull ChatMessage chatMessage) {}

        /**
         * Called for every acknowledgement; when the acknowledged message is cached,
         * onMessageDelivered is posted before it.
         */
        default void onAck(@NonNull AckEvent ack) {}

        default void onHelpdeskOpened() {}

        default void onArticle(@NonNull StateEvent.Article article) {}

        default void onError(@NonNull Throwable throwable) {}

        default void onChatOpened() {}

        default void onChatClosed() {}

        default void onSessionLoaded() {}

        /**
         * The call carries no messages; by the time it is posted, the history has already been put
         * into the cache.
         */
        default void onHistoryLoaded() {}

        default void onHistoryCleared() {}

        default void onOperatorTyping() {}

        default void onOperatorStoppedTyping() {}

        default void onUnreadCleared() {}

        default void onScrollToBottom() {}

        default void onFeedbackShown() {}

        default void onFeedbackHidden() {}

        default void onWebViewClosed() {}

        default void onAttachmentMessageParams(@NonNull AttachmentMessageParams params) {}

        default void onMessageRemoved(@NonNull ChatMessage chatMessage) {}

        default void onMessageFailed(@NonNull ChatMessage chatMessage) {}

        default void onMessageRead(@NonNull ChatMessage chatMessage) {}

        default void onGifItem(@NonNull GifItem gif) {}

        /**
         * The list holds only channels that are enabled in the settings and also have an address.
         */
        default void onChannelItems(@NonNull List<ChannelItem> chatChannels) {}

        default void onFocusChanged(boolean focused) {}

        default void onChannelType(@NonNull ChannelType channelType) {}

        default void onSmiley(@NonNull Smiley smiley) {}

        default void onState(@NonNull StateEvent state) {}

        default void onGifsSearch(@NonNull GifsSearchEvent gifsSearchEvent) {}

        default void onNotice(@NonNull NoticeEvent notice) {}

        /**
         * Receives the url first and the title second, the reverse of openFrame's parameter order.
         */
        default void onContextChanged(@NonNull String contextUrl, @NonNull String contextTitle) {}

        default void onMessageTimestamps(@NonNull List<Long> messageTimestamps) {}

        default void onPromptOpened(@NonNull ChatMessage prompt) {}

        default void onScrollToBottomVisible(boolean visible) {}

        default void onMediaPickerVisible(boolean visible) {}

        default void onGameStarted() {}

        default void onGameStopped() {}

        /**
         * Called once the pending upload has its signed and resource URLs set.
         */
        default void onUploadUrlGenerated(@NonNull BucketUrlUploadGenerateEvent upload) {}

        default void onChannelsClosed() {}

        default void onGalleryClosed() {}
    }

    /**
     * The single instance; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final ChatController INSTANCE = new ChatController();

    /**
     * Copy-on-write, so notifyListeners can walk the list while listeners are added or removed,
     * without locking.
     */
    private final CopyOnWriteArrayList<ChatEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The application context, set by connect; refresh and retry do nothing while it is null.
     */
    private Context context;
    /**
     * Non-null from openSocket until disconnect. A non-null socket may not be connected yet or may
     * have dropped, which isConnected and emit both check.
     */
    private Socket socket;
    /**
     * True from connect until the settings fail to load or openSocket starts. Together with a
     * non-null socket, it makes a second connect return at once.
     */
    private boolean connecting;
    /**
     * Set from the settings in openSocket and null before then; it keys the stored session and is
     * sent in each join.
     */
    private String websiteId;

    private ChatController() {}

    @NonNull
    public static ChatController getInstance() {
        return INSTANCE;
    }

    public void addListener(@NonNull ChatEventListener listener) {
        // addIfAbsent keeps one entry per listener, so adding the same listener twice does not
        // double its calls.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull ChatEventListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(Consumer<ChatEventListener> call) {
        // With no listeners, nothing is posted. Because the list is read when the posted task
        // runs, a listener added after this check but before the task runs is still called.
        if (listeners.isEmpty()) return;
        ThreadUtils.post(() -> {
            for (ChatEventListener listener : listeners) call.accept(listener);
        });
    }

    // ==== Connection ====

    /**
     * Loads the website's settings, then connects to the chat service and joins the session.
     * Does nothing while connected or connecting.
     */
    public synchronized void connect(@NonNull Context context) {
        // Returns silently while a socket exists, even a disconnected one, or while settings are
        // still loading.
        if (socket != null || connecting) return;
        // Keeps the application context instead of the caller's, so this singleton does not hold
        // on to an activity passed in.
        this.context = context.getApplicationContext();
        connecting = true;
        // The load finishes on a callback. On success the chain continues through onSettingsLoaded
        // to openSocket.
        SettingsRest.load(new SettingsRest.SettingsCallback() {
            @Override
            public void onSuccess(SettingsEvent settings) {
                onSettingsLoaded(settings);
            }

            @Override
            public void onError(Throwable error) {
                // Clears the flag under the instance lock, so a later connect can try again.
                synchronized (ChatController.this) {
                    connecting = false;
                }
                Crisp.logError(TAG, error);
                notifyListeners(listener -> listener.onError(error));
            }
        });
    }

    /**
     * Stores the settings first so that readers such as openChannels find them, then tells the
     * listeners and Crisp, and opens the socket last.
     */
    private void onSettingsLoaded(SettingsEvent settings) {
        AppComponents.getInstance(context).setSettingsEvent(settings);
        notifyListeners(listener -> listener.onSettings(settings));
        Crisp.onSettingsLoaded(settings);
        openSocket(settings);
    }

    /**
     * Runs under the instance lock, so connect and disconnect cannot run in between its steps.
     */
    private synchronized void openSocket(SettingsEvent settings) {
        // If disconnect ran while the settings were loading, connecting is already false and no
        // socket is opened.
        if (!connecting) return;
        connecting = false;
        websiteId = settings.getWebsiteId();
        String override = System.getProperty(SOCKET_URL_PROPERTY);
        URI uri;
        try {
            URL url = settings.getSocketUrl();
            // On a malformed URI the error is logged and no socket is made. Since connecting is
            // already false, the next connect starts over from the settings.
            uri = override != null ? new URI(override) : url.toURI();
        } catch (URISyntaxException e) {
            Crisp.logError(TAG, e);
            return;
        }
        // forceNew gives each socket its own manager, so connecting again after disconnect does
        // not reuse the old connection.
        IO.Options options = IO.Options.builder().setForceNew(true).build();
        Socket newSocket = IO.socket(uri, options);
        newSocket.on(Socket.EVENT_CONNECT, args -> onConnected());
        newSocket.on(Socket.EVENT_DISCONNECT, args -> onDisconnected());
        // Each handler treats the first argument as a JSONObject; the event names come from
        // ChatEvent.
        newSocket.on(ChatEvent.SESSION_JOINED.getValue(), args -> onSessionJoined((JSONObject) args[0]));
        newSocket.on(ChatEvent.SESSION_PURGED.getValue(), args -> onSessionPurged());
        newSocket.on(ChatEvent.SESSION_ERROR.getValue(), args -> onSessionError((JSONObject) args[0]));
        newSocket.on(ChatEvent.MESSAGE_RECEIVED.getValue(), args -> onMessageReceived((JSONObject) args[0]));
        newSocket.on(ChatEvent.MESSAGE_UPDATED.getValue(), args -> onMessageUpdated((JSONObject) args[0]));
        newSocket.on(ChatEvent.MESSAGE_ACKNOWLEDGE.getValue(), args -> onMessageAcknowledged((JSONObject) args[0]));
        newSocket.on(ChatEvent.MESSAGE_HISTORY.getValue(), args -> onMessageHistory((JSONObject) args[0]));
        newSocket.on(ChatEvent.BUCKET_URL_UPLOAD_GENERATED.getValue(), args -> onUploadUrlGenerated((JSONObject) args[0]));
        newSocket.on(ChatEvent.MESSAGE_COMPOSE.getValue(), args -> onMessageCompose((JSONObject) args[0]));
        newSocket.on(ChatEvent.MESSAGE_READ_RECEIVED.getValue(), args -> onMessagesRead((JSONObject) args[0]));
        newSocket.on(ChatEvent.MEDIA_ANIMATION_LISTED.getValue(), args -> onGifsListed((JSONObject) args[0]));
        newSocket.on(ChatEvent.HELPDESK_SEARCHED.getValue(), args -> onHelpdeskSearched((JSONObject) args[0]));
        // The field is set before connect(), so a connect event that fires right away finds the
        // socket when onConnected sends the join.
        socket = newSocket;
        newSocket.connect();
    }

    /**
     * Closes the connection to the chat service; the session is unloaded until the next connect.
     */
    public synchronized void disconnect() {
        // Clearing connecting first also stops a settings load still under way from opening a
        // socket.
        connecting = false;
        if (socket != null) {
            // Handlers are removed before disconnecting, so the socket's own disconnect event
            // never reaches onDisconnected; disconnect calls it once, directly, below.
            socket.off();
            socket.disconnect();
            socket = null;
            onDisconnected();
        }
    }

    public synchronized boolean isConnected() {
        // False both with no socket and with a socket that has not connected yet or has dropped.
        return socket != null && socket.connected();
    }

    /**
     * Runs on every socket connect, including reconnects, and from retry; each time it sends the
     * join again.
     */
    private void onConnected() {
        Crisp.markSocketConnected();
        notifyListeners(listener -> listener.onConnectionChanged(true));
        AppComponents components = AppComponents.getInstance(context);
        // A session already stored for this website is rejoined by its id; without one, the join
        // goes out with a null session id.
        SessionJoinedEvent stored = components.getSession(websiteId);
        emit(new SessionJoinEvent(websiteId, components.getTokenId(),
                stored != null ? stored.getSessionId() : null,
                components.isNotificationsEnabled(), VisitorInfo.current()));
    }

    /**
     * Reached from the socket's disconnect event and, directly, from disconnect.
     */
    private void onDisconnected() {
        Crisp.markSocketDisconnected();
        notifyListeners(listener -> listener.onConnectionChanged(false));
    }

    private void onSessionJoined(JSONObject json) {
        SessionJoinedEvent event = Event.fromJsonObject(json, SessionJoinedEvent.class);
        // Payloads that do not parse or carry no session id are dropped.
        if (event == null || event.getSessionId() == null) return;
        AppComponents components = AppComponents.getInstance(context);
        SessionJoinedEvent previous = components.getSession(websiteId);
        // A session id that differs from the stored one clears the message cache, so the old
        // session's messages do not mix in; rejoining the same session keeps them.
        if (previous == null || !previous.getSessionId().equals(event.getSessionId())) {
            MessageCache.getInstance().clear();
        }
        // The session is stored before the listeners run, so they can read it back by websiteId.
        components.setSession(websiteId, event);
        notifyListeners(listener -> listener.onSessionJoined(event));
        Crisp.onSessionLoaded(event.getSessionId());
    }

    /**
     * The service purged the session: forget it and join a new one.
     */
    private void onSessionPurged() {
        // The stored session is reset first, so the join below goes out with a null session id.
        AppComponents.getInstance(context).resetSession();
        notifyListeners(ChatEventListener::onSessionCleared);
        emit(new SessionJoinEvent(websiteId, AppComponents.getInstance(context).getTokenId(), null,
                AppComponents.getInstance(context).isNotificationsEnabled(), VisitorInfo.current()));
    }

    private void onSessionError(JSONObject json) {
        // The service's reason becomes the error message; when the key is absent, the message is
        // "Session error".
        Throwable error = new IllegalStateException(json.optString("reason", "Session error"));
        Crisp.log(Logger.Level.ERROR, TAG, error.getMessage());
        notifyListeners(listener -> listener.onError(error));
    }

    private void onMessageReceived(JSONObject json) {
        // Parsed with the shared Gson; a null result is dropped.
        ChatMessage message = GsonProvider.getGson().fromJson(json.toString(), ChatMessage.class);
        if (message == null) return;
        // Cached before the listeners run, so they can find it by fingerprint; Crisp then also
        // gets it in its public Message form.
        MessageCache.getInstance().putMessage(message);
        notifyListeners(listener -> listener.onMessageReceived(message));
        Crisp.onMessageReceived(message.toExternal());
    }

    private void onMessageUpdated(JSONObject json) {
        MessageUpdate update = GsonProvider.getGson().fromJson(json.toString(), MessageUpdate.class);
        if (update == null) return;
        // Updates for messages not in the cache are ignored. The cached object is changed in
        // place, so every holder of it sees the new content.
        ChatMessage message = MessageCache.getInstance().getMessage(update.getFingerprint());
        if (message == null) return;
        message.setContent(update.getContent());
        notifyListeners(listener -> listener.onMessageUpdated(message));
    }

    private void onMessageAcknowledged(JSONObject json) {
        AckEvent ack = Event.fromJsonObject(json, AckEvent.class);
        if (ack == null) return;
        ChatMessage message = MessageCache.getInstance().getMessage(ack.getFingerprint());
        // A cached message stops delivering and triggers onMessageDelivered; onAck is posted
        // whether or not the message was cached.
        if (message != null) {
            message.setDelivering(false);
            notifyListeners(listener -> listener.onMessageDelivered(message));
        }
        notifyListeners(listener -> listener.onAck(ack));
    }

    /**
     * Sends an event to the chat service.
     *
     * @return false when not connected or the event cannot be written.
     */
    private boolean emit(Event event) {
        Socket current;
        // The socket is read under the lock but used outside it, so writing the event does not
        // hold up connect or disconnect.
        synchronized (this) {
            current = socket;
        }
        if (current == null || !current.connected()) {
            Crisp.log(Logger.Level.WARN, TAG, "Not connected to chat, cannot send " + event.getEventName());
            return false;
        }
        JSONObject payload = event.toJsonObject();
        // An event that cannot build its JSON payload is not written and reports false.
        if (payload == null) return false;
        current.emit(event.getEventName(), payload);
        return true;
    }

    /**
     * The public way in for any prepared event; it follows the same rules as emit.
     */
    public boolean sendEvent(@NonNull Event event) {
        return emit(event);
    }

    // ==== User and session ====

    public boolean setUserEmail(@NonNull String email, @Nullable String signature) {
        // Each user setter returns emit's result, which is false when offline; nothing is queued
        // to send later.
        return emit(SessionUserUpdateEvent.email(email, signature));
    }

    public boolean setUserPhone(@NonNull String phone) {
        return emit(SessionUserUpdateEvent.phone(phone));
    }

    public boolean setUserNickname(@Nullable String nickname) {
        return emit(SessionUserUpdateEvent.nickname(nickname));
    }

    public boolean setUserAvatar(@NonNull URL avatar) {
        return emit(SessionUserUpdateEvent.avatar(avatar));
    }

    public boolean setUserCompany(@Nullable Company company) {
        return emit(SessionUserUpdateEvent.company(company));
    }

    /**
     * Wraps one key and value in a JSON object, e.g. setSessionBool("vip", true) sends
     * {"vip":true}.
     */
    public boolean setSessionBool(@NonNull String key, boolean value) {
        JsonObject data = new JsonObject();
        data.add(key, new JsonPrimitive(value));
        return sendSessionData(data);
    }

    public boolean setSessionInt(@NonNull String key, int value) {
        JsonObject data = new JsonObject();
        data.add(key, new JsonPrimitive(value));
        return sendSessionData(data);
    }

    public boolean setSessionString(@NonNull String key, @Nullable String value) {
        JsonObject data = new JsonObject();
        // A null value goes out as JSON null, e.g. setSessionString("plan", null) sends
        // {"plan":null}.
        data.add(key, value != null ? new JsonPrimitive(value) : JsonNull.INSTANCE);
        return sendSessionData(data);
    }

    /**
     * The data is copied before this returns, so the caller may clear it.
     */
    public boolean sendSessionData(@NonNull JsonObject data) {
        return emit(new SessionDataEvent(data));
    }

    public boolean sendSessionSegments(@NonNull List<String> segments, boolean overwrite) {
        return emit(new SessionSegmentsEvent(segments, overwrite));
    }

    /**
     * The events are copied before this returns, so the caller may clear its list.
     */
    public boolean sendSessionEvents(@NonNull List<SessionEvent> events) {
        return emit(new SessionEventsEvent(events));
    }

    public boolean runBotScenario(@NonNull String scenario) {
        return emit(new BotScenarioEvent(scenario));
    }

    /**
     * Registers the push token with the chat service; once sent it is recorded, so the same token
     * is not sent again.
     */
    public boolean registerPushToken(@NonNull Context context, @NonNull String token) {
        // The current notification setting goes with the token. The token is recorded only when
        // emit returns true, so a failed send leaves the earlier recorded token in place.
        AppComponents components = AppComponents.getInstance(context);
        boolean sent = emit(new PushTokenEvent(token, components.isNotificationsEnabled()));
        if (sent) components.setPushToken(token);
        return sent;
    }

    // ==== Messages ====

    /**
     * Shows messages built by the app in the conversation, as coming from the website, and stores
     * them in the session on the chat service. The list is read before this returns.
     */
    public void sendMessages(@NonNull List<Content> contents) {
        for (Content content : new ArrayList<>(contents)) {
            MessageContent messageContent = fromExternal(content);
            // Each message gets a time-based id from the current time and is created as coming
            // from the operator for this website. Content that fromExternal cannot map gives null
            // and is skipped with a warning.
            ChatMessage message = messageContent != null ? ChatMessage.createFromOperator(messageContent, SdkUtils.createTimeBasedId(new Date()), websiteId) : null;
            if (message == null) {
                Crisp.log(Logger.Level.WARN, TAG, "Unsupported message content " + content + ", ignoring...");
                continue;
            }
            // emit's result is not used here, so the message is cached and shown whether or not it
            // was sent, and it is never marked as delivering.
            MessageCache.getInstance().putMessage(message);
            emit(new im.crisp.client.internal.message.MessageEvent(message));
            notifyListeners(listener -> listener.onMessageReceived(message));
        }
    }

    /**
     * Sends a text of the visitor.
     */
    public boolean sendMessage(@NonNull String text) {
        ChatMessage message = ChatMessage.create(new im.crisp.client.internal.picker.TextContent(text));
        // ChatMessage.create may return null, which counts as not sent.
        return message != null && sendMessage(message);
    }

    /**
     * Sends a message of the visitor; it is delivering until the service acknowledges it.
     */
    public boolean sendMessage(@NonNull ChatMessage message) {
        // Marked as delivering and cached before the send, so an acknowledgement that arrives
        // quickly finds it; if the send fails, it is switched to failed instead.
        message.setDelivering(true);
        MessageCache.getInstance().putMessage(message);
        boolean sent = emit(new im.crisp.client.internal.message.MessageEvent(message));
        if (!sent) {
            message.setDelivering(false);
            message.setDeliveryFailed(true);
        }
        // Listeners hear of the message whether it failed or not; Crisp's public callback and the
        // contact prompt follow only a successful send.
        notifyListeners(listener -> listener.onMessageSent(message));
        if (sent) Crisp.onMessageSent(message.toExternal());
        if (sent) askContact();
        return sent;
    }

    /**
     * Once the visitor has written, and while the session has neither their email nor their
     * phone, the contact picker asks how to get back to them, under its reserved id.
     */
    private void askContact() {
        MessageCache cache = MessageCache.getInstance();
        SessionJoinedEvent session = AppComponents.getInstance(context).getSession(websiteId);
        // Stops when no session or session info is stored, or when the contact picker is already
        // cached under its reserved id, so it is added at most once per cache.
        if (session == null || session.getSessionInfo() == null || cache.getMessage(SdkUtils.SPECIAL_ID_2) != null) return;
        ChatStatus identity = session.getSessionInfo().getIdentity();
        // Also stops when identity needs nothing more, or when the cache holds no message from the
        // visitor yet.
        if (identity == ChatStatus.PROVIDED_OR_NOT_REQUIRED || cache.getMessages().stream().noneMatch(ChatMessage::isFromVisitor)) return;
        Picker picker = Picker.createContactPicker(identity);
        if (picker == null) return;
        // The picker is added to the cache and shown under the reserved id; it is not sent to the
        // service.
        ChatMessage ask = ChatMessage.createFromOperator(picker, SdkUtils.SPECIAL_ID_2, websiteId);
        cache.putMessage(ask);
        notifyListeners(listener -> listener.onMessageReceived(ask));
    }

    @NonNull
    public List<ChatMessage> getMessages() {
        // A read-only view over a fresh copy of the cache, so later cache changes do not show in
        // it.
        return Collections.unmodifiableList(MessageCache.getInstance().getMessages());
    }

    @Nullable
    private static MessageContent fromExternal(Content content) {
        // Maps each public content type to the SDK's own. Any other type, CarouselContent
        // included, and null give null.
        if (content instanceof TextContent) {
            return new im.crisp.client.internal.picker.TextContent(((TextContent) content).getText());
        } else if (content instanceof PickerContent) {
            return Picker.fromExternal((PickerContent) content);
        } else if (content instanceof FileContent) {
            FileContent file = (FileContent) content;
            return new AttachmentMessageParams(file.getName(), file.getType(), file.getUrl());
        } else if (content instanceof AnimationContent) {
            return new GifItem(((AnimationContent) content).getUrl());
        } else if (content instanceof AudioContent) {
            AudioContent audio = (AudioContent) content;
            return new AudioItem(audio.getUrl(), audio.getDuration());
        } else if (content instanceof FieldContent) {
            FieldContent field = (FieldContent) content;
            // The value is set after construction, because the input message's constructor takes
            // only the id, text and explanation.
            InputMessage input = new InputMessage(field.getId(), field.getText(), field.getExplain());
            input.setValue(field.getValue());
            return input;
        }
        return null;
    }

    // ==== Searches ====

    /**
     * Searches GIFs; the results come to the listeners' onGifsSearch.
     */
    public boolean searchGifs(@NonNull String query) {
        return emit(SearchEvent.gifs(query));
    }

    /**
     * Searches the website's helpdesk; the articles found come to the listeners' onState.
     */
    public boolean searchHelpdesk(@NonNull String query) {
        return emit(SearchEvent.helpdesk(query));
    }

    private void onGifsListed(JSONObject json) {
        GifsSearchEvent event = Event.fromJsonObject(json, GifsSearchEvent.class);
        if (event != null) notifyListeners(listener -> listener.onGifsSearch(event));
    }

    private void onHelpdeskSearched(JSONObject json) {
        StateEvent event = Event.fromJsonObject(json, StateEvent.class);
        if (event != null) notifyListeners(listener -> listener.onState(event));
    }

    // ==== Helpdesk ====

    public void openHelpdesk() {
        notifyListeners(ChatEventListener::onHelpdeskOpened);
    }

    public void openArticle(@NonNull StateEvent.Article article) {
        notifyListeners(listener -> listener.onArticle(article));
    }
    // ==== Chat screen ====

    private static final String STATE_COMPOSE = "compose";
    /**
     * Keys for SessionStateEvent; each names one part of the session state: scroll offset, contact
     * identity, game and feedback.
     */
    private static final String STATE_SCROLL_OFFSET = "scroll_offset";
    private static final String STATE_IDENTITY = "identity";
    private static final String STATE_GAME = "game";
    private static final String STATE_FEEDBACK = "feedback";

    /**
     * The messages the service held for the session, sent once it is joined.
     */
    private void onMessageHistory(JSONObject json) {
        // A payload without a messages array is ignored. Entries that are not objects or parse to
        // null are skipped, and the rest are cached in array order.
        JSONArray array = json.optJSONArray("messages");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            ChatMessage message = item != null ? GsonProvider.getGson().fromJson(item.toString(), ChatMessage.class) : null;
            if (message != null) MessageCache.getInstance().putMessage(message);
        }
        // The contact check runs after the history is in the cache, since it needs to find a
        // visitor's message there.
        askContact();
        notifyListeners(ChatEventListener::onHistoryLoaded);
    }

    /**
     * An operator starts or stops typing.
     */
    private void onMessageCompose(JSONObject json) {
        // Only the type start means typing; any other value, or none, means stopped.
        if ("start".equals(json.optString("type"))) {
            notifyListeners(ChatEventListener::onOperatorTyping);
        } else {
            notifyListeners(ChatEventListener::onOperatorStoppedTyping);
        }
    }

    /**
     * The operators have read these messages of the visitor.
     */
    private void onMessagesRead(JSONObject json) {
        JSONArray array = json.optJSONArray("fingerprints");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            // optLong gives 0 for an entry it cannot read as a number; fingerprints not in the
            // cache are skipped.
            ChatMessage message = MessageCache.getInstance().getMessage(array.optLong(i));
            if (message != null) {
                message.setRead(true);
                notifyListeners(listener -> listener.onMessageRead(message));
            }
        }
    }

    /**
     * Connects again, after the chat failed to load.
     */
    public void refresh() {
        // Without a context from an earlier connect, there is nothing to reconnect with.
        if (context == null) return;
        // disconnect clears both socket and connecting, so the connect that follows is not
        // refused.
        disconnect();
        connect(context);
    }

    /**
     * Joins the session again, which brings the messages the service holds.
     */
    public void retry() {
        if (context == null) return;
        if (isConnected()) {
            // With a live socket, the join is sent again and listeners are told the connection is
            // up; otherwise a full connect runs.
            onConnected();
        } else {
            connect(context);
        }
    }

    /**
     * Brings the contact picker for this channel into view.
     */
    public void promptChannel(@NonNull ChannelType channelType) {
        notifyListeners(listener -> listener.onChannelType(channelType));
    }

    /**
     * Brings an unanswered form into view.
     */
    public void openPrompt(@NonNull ChatMessage prompt) {
        notifyListeners(listener -> listener.onPromptOpened(prompt));
    }

    public void setScrollToBottomVisible(boolean visible) {
        notifyListeners(listener -> listener.onScrollToBottomVisible(visible));
    }

    /**
     * Keeps how far from the end the visitor scrolled, so the next join restores it.
     */
    public void setScrollOffset(int offsetDp) {
        // The offset is in dp and goes out unchecked; nothing is sent while offline.
        emit(new SessionStateEvent(STATE_SCROLL_OFFSET, offsetDp));
    }

    /**
     * The operators' messages up to this one have been seen: they are marked read.
     */
    public void setLastVisibleMessage(@Nullable ChatMessage lastVisible) {
        if (lastVisible == null) return;
        List<Long> read = new ArrayList<>();
        for (ChatMessage message : MessageCache.getInstance().getMessages()) {
            // Picks operator messages that are unread, not among the SDK's own, and sent at or
            // before the last visible one. For example, with the last visible message at time 100,
            // an unread operator message at 99 is marked and one at 101 is not.
            if (!message.isFromVisitor() && !message.isRead() && !message.isSpecial()
                    && message.getTimestamp().compareTo(lastVisible.getTimestamp()) <= 0) {
                read.add(message.getId());
            }
        }
        // Nothing is sent when no message qualifies.
        if (!read.isEmpty()) markMessagesAsRead(read);
    }

    public void markMessagesAsRead(@NonNull List<Long> fingerprints) {
        for (Long fingerprint : fingerprints) {
            ChatMessage message = MessageCache.getInstance().getMessage(fingerprint);
            // The cache is marked read before the send and stays so even if emit fails; listeners
            // get onUnreadCleared only after a successful send.
            if (message != null) message.setRead(true);
        }
        if (emit(new MessageReadEvent(fingerprints))) notifyListeners(ChatEventListener::onUnreadCleared);
    }

    /**
     * The visitor stopped typing.
     */
    public void stopTyping() {
        emit(new SessionStateEvent(STATE_COMPOSE, "stop"));
    }

    /**
     * Sets how the visitor wants to be reached (the contact picker's choice).
     */
    public void setStatus(@NonNull ChatStatus status) {
        emit(new SessionStateEvent(STATE_IDENTITY, status));
    }

    public void updatePicker(long id, @NonNull Picker picker) {
        updatePicker(id, picker, true);
    }

    /**
     * Stores the visitor's choice in a picker message and sends it to the service.
     *
     * @param notify whether the conversation shows the change (false when the row changed itself)
     */
    public void updatePicker(long id, @NonNull Picker picker, boolean notify) {
        updateContent(id, picker, notify);
    }

    public void updateInput(long id, @NonNull InputMessage input, boolean notify) {
        // Takes the same path as updatePicker, for a field message.
        updateContent(id, input, notify);
    }

    /**
     * Sends the answer of a field message.
     */
    public void submitInput(long id, @NonNull InputMessage input) {
        // Always shows the change; it does not stop typing, which onInputSubmitted does.
        updateContent(id, input, true);
    }

    /**
     * A field was answered: the visitor is no longer typing.
     */
    public void onInputSubmitted() {
        stopTyping();
    }

    /**
     * When the message is not cached, nothing changes locally, but the update may still be sent.
     */
    private void updateContent(long id, @NonNull MessageContent content, boolean notify) {
        ChatMessage message = MessageCache.getInstance().getMessage(id);
        if (message != null) {
            message.setContent(content);
            if (notify) notifyListeners(listener -> listener.onMessageUpdated(message));
        }
        // The messages the SDK adds itself (reserved ids from -10007 to -10001) are not on the service.
        if (id < SdkUtils.SPECIAL_ID_7 || id > SdkUtils.SPECIAL_ID_1) emit(new MessageUpdateEvent(id, content));
    }

    /**
     * Opens a picker's page inside the chat.
     */
    public void openFrame(@NonNull String title, @NonNull String url) {
        // Passes the url first and then the title, the order the listener expects.
        notifyListeners(listener -> listener.onContextChanged(url, title));
    }

    /**
     * Shows the contact channels the website's settings enable, each with its address.
     */
    public void openChannels() {
        // Does nothing until settings have been stored.
        SettingsEvent settings = AppComponents.getInstance(context).getSettingsEvent();
        if (settings == null) return;
        List<ChannelItem> items = new ArrayList<>();
        for (ChannelType type : settings.settings.getEnabledChannels()) {
            // A channel that is enabled but has no address, or has no channel table at all, is
            // left out.
            String url = settings.channels != null ? settings.channels.getChannel(type) : null;
            if (url != null) items.add(new ChannelItem(type, url));
        }
        notifyListeners(listener -> listener.onChannelItems(items));
    }

    public void closeWebView() {
        notifyListeners(ChatEventListener::onWebViewClosed);
    }

    /**
     * Shows an image of the conversation full screen.
     */
    public void openAttachment(@NonNull AttachmentMessageParams params) {
        notifyListeners(listener -> listener.onAttachmentMessageParams(params));
    }

    public void toggleSmileys(boolean visible) {
        // Flips the visibility that ChatboxHelper holds and passes the new value on.
        setMediaPickerVisible(!ChatboxHelper.isMediaPickerVisible());
    }

    public void setMediaPickerVisible(boolean visible) {
        // The new state is stored before the listeners run, so a later toggle flips the current
        // value.
        ChatboxHelper.setMediaPickerVisible(visible);
        notifyListeners(listener -> listener.onMediaPickerVisible(visible));
    }

    public void toggleFeedback(boolean visible) {
        // Flips the feedback visibility that ChatboxHelper holds, the same way as toggleSmileys.
        showFeedback(!ChatboxHelper.isFeedbackVisible());
    }

    public void showFeedback(boolean visible) {
        ChatboxHelper.setFeedbackVisible(visible);
        // true leads to onFeedbackShown and false to onFeedbackHidden.
        notifyListeners(visible ? ChatEventListener::onFeedbackShown : ChatEventListener::onFeedbackHidden);
    }

    public void startGame() {
        // The session state is sent first, and listeners start the game even if the send fails.
        emit(new SessionStateEvent(STATE_GAME, GameAction.POSSIBLE));
        notifyListeners(ChatEventListener::onGameStarted);
    }

    public void skipGame() {
        emit(new SessionStateEvent(STATE_GAME, GameAction.ALREADY_PLAYED_OR_DECLINED));
    }

    public void stopGame() {
        notifyListeners(ChatEventListener::onGameStopped);
    }

    public void startRating() {
        showFeedback(true);
    }

    public void ignoreRating() {
        emit(new SessionStateEvent(STATE_FEEDBACK, FeedbackState.IGNORE));
    }
    /**
     * Asks the service where to upload a file; the file is sent once it answers.
     *
     * @return false when the request cannot be sent.
     */
    public boolean startUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
        AppComponents components = AppComponents.getInstance(context);
        // Stored as pending before the request, so an answer that comes back at once finds it; if
        // emit fails, it is cleared again.
        components.setPendingUpload(upload);
        if (emit(upload)) return true;
        components.clearPendingUpload();
        return false;
    }

    private void onUploadUrlGenerated(JSONObject json) {
        AppComponents components = AppComponents.getInstance(context);
        BucketUrlUploadGenerateEvent upload = components.getPendingUpload();
        // Only an answer whose id matches the pending upload counts; other answers, and any that
        // arrive while nothing is pending, are dropped.
        if (upload == null || !upload.getId().equals(json.optString("id"))) return;
        // Both URLs must convert; if either comes back null, the answer is dropped and the upload
        // stays pending.
        URL signed = MessageFormatter.toUrl(json.optString("signed", null));
        URL resource = MessageFormatter.toUrl(json.optString("resource", null));
        if (signed == null || resource == null) return;
        // The URLs are set on the pending object itself, which the listeners then receive.
        upload.setUrls(signed, resource);
        notifyListeners(listener -> listener.onUploadUrlGenerated(upload));
    }
    /**
     * Sends the visitor's rating of the conversation and closes the rating card.
     */
    public void sendFeedback(int rating, @Nullable String comment) {
        // The LinkedHashMap keeps the stars key before the comment key; a null comment is stored
        // in the map as null.
        java.util.Map<String, Object> feedback = new java.util.LinkedHashMap<>();
        feedback.put("stars", rating);
        feedback.put("comment", comment);
        emit(new SessionStateEvent(STATE_FEEDBACK, feedback));
        // The rating card closes even if the send failed.
        showFeedback(false);
    }

    public void closeChannels() {
        notifyListeners(ChatEventListener::onChannelsClosed);
    }

    /**
     * A contact channel was opened: the channel list closes.
     */
    public void onChannelSelected() {
        closeChannels();
    }

    public void closeGallery() {
        notifyListeners(ChatEventListener::onGalleryClosed);
    }

    /**
     * A smiley picked in the media picker goes into the composer.
     */
    public void selectSmiley(@NonNull Smiley smiley) {
        notifyListeners(listener -> listener.onSmiley(smiley));
    }

    /**
     * A GIF picked in the media picker is sent, and the picker closes.
     */
    public void selectGif(@NonNull GifItem gif) {
        ChatMessage message = ChatMessage.create(gif);
        // A GIF that ChatMessage.create cannot turn into a message is not sent, but listeners
        // still get onGifItem and the picker still closes.
        if (message != null) sendMessage(message);
        notifyListeners(listener -> listener.onGifItem(gif));
        setMediaPickerVisible(false);
    }
}
