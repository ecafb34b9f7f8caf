/*
 * Exercises the public Crisp calls and the shared ChatController against the node chat server
 * under Robolectric, without opening the chat screen. Each test gets a fresh website id and
 * settings, configures the SDK, and connects by resuming the activity lifecycle tracker and
 * waiting until a session id exists. What the SDK sent is checked on the server through the
 * recorded socket events and stored sessions. What it reports is checked through an EventsCallback
 * that writes each event as a string into one list. tearDown closes the chat, removes the callback
 * and sets the log level back to WARN so state does not carry into the next test.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.exception.SocketDisabledException;
import im.crisp.client.internal.event.StateEvent;
import im.crisp.client.internal.events.GifsSearchEvent;
import im.crisp.client.internal.store.AppComponents;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs C1-C7: Crisp's public calls against the chat service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispCoreTest {

    private static ChatStandIn server;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so entries added by callbacks on other threads are visible to the
     * assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final EventsCallback callback = new EventsCallback() {
        @Override
        public void onSessionLoaded(String sessionId) {
            events.add("loaded " + sessionId);
        }

        @Override
        public void onChatOpened() {
            events.add("opened");
        }

        @Override
        public void onChatClosed() {
            events.add("closed");
        }

        @Override
        public void onMessageSent(Message message) {
            // The cast assumes text messages; the tests that register this callback only send and
            // receive text.
            events.add("sent " + ((TextContent) message.getContent()).getText());
        }

        @Override
        public void onMessageReceived(Message message) {
            // c5 expects a message written on the server to arrive here with the nickname
            // Operator.
            events.add("received " + message.getNickname() + ": " + ((TextContent) message.getContent()).getText());
        }
    };
    private String website;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        website = "website-" + UUID.randomUUID();
        server.putSettings(website, "{\"website\":\"Acme\",\"settings\":{},\"plugins\":{}}");
    }

    @After
    public void tearDown() {
        // Pausing the tracker and closing the chatbox return the SDK to an idle state, and
        // removing the callback keeps later tests' events out of this list.
        ActivityLifecycleTracker.onChatPaused(context);
        Crisp.onChatboxClosed(context);
        Crisp.removeCallback(callback);
        Crisp.setLogLevel(Logger.Level.WARN);
    }

    private String connect() throws Exception {
        // Resuming the tracker starts the connection; the session id becomes non-null once the
        // session is loaded.
        ActivityLifecycleTracker.onChatResumed(context);
        ChatStandIn.await("session loaded", () -> Crisp.getSessionIdentifier(context) != null);
        return Crisp.getSessionIdentifier(context);
    }

    private JsonObject session(String id) throws Exception {
        return server.session(id);
    }

    @Test
    public void c1ConfigureTokenAndNotificationsReachTheJoinAndAreIgnoredWhileConnected() throws Exception {
        Crisp.configure(context, website, "token-1");
        Crisp.enableNotifications(context, false);
        connect();

        // The first join event recorded for the website carries the token and the notifications
        // flag set before connecting.
        JsonObject join = server.received(website, "session:join").get(0).getAsJsonObject();
        assertEquals("token-1", join.get("token_id").getAsString());
        assertFalse(join.get("notifications").getAsBoolean());

        // While connected, changing the website, token or notifications leaves the stored values
        // unchanged.
        AppComponents components = AppComponents.getInstance(context);
        Crisp.configure(context, "other-website");
        Crisp.setTokenID(context, "token-2");
        Crisp.enableNotifications(context, true);
        assertEquals(website, components.getWebsiteId());
        assertEquals("token-1", components.getTokenId());
        assertFalse(components.isNotificationsEnabled());

        ActivityLifecycleTracker.onChatPaused(context);
        // After pausing, configuring the same website again with true clears the stored token, and
        // a token set afterwards is kept.
        Crisp.configure(context, website, true);
        assertNull(components.getTokenId());
        Crisp.setTokenID(context, "token-3");
        assertEquals("token-3", components.getTokenId());
    }

    @Test
    public void c2UserFieldsAreCheckedKeptUntilLoadedThenSent() throws Exception {
        Crisp.configure(context, website);
        // Malformed email, phone and avatar values are rejected with false.
        assertFalse(Crisp.setUserEmail("not an email"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("no url"));

        assertTrue(Crisp.setUserEmail("ann@example.org", "sig-1"));
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        Crisp.setUserNickname("Ann");
        assertTrue(Crisp.setUserAvatar("https://example.org/ann.png"));
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example"), "Tools",
                new Company.Employment("CTO", "tech"), new Company.Geolocation("FR", "Lyon")));
        // The fields set before connecting are held and sent once the session loads.
        String id = connect();

        // Six keys are expected: email, signature, phone, nickname, avatar and company.
        ChatStandIn.await("user fields", () -> session(id).getAsJsonObject("user").size() == 6);
        JsonObject user = session(id).getAsJsonObject("user");
        assertEquals("ann@example.org", user.get("email").getAsString());
        assertEquals("sig-1", user.get("signature").getAsString());
        assertEquals("+33 6 12 34 56 78", user.get("phone").getAsString());
        assertEquals("Ann", user.get("nickname").getAsString());
        assertEquals("https://example.org/ann.png", user.get("avatar").getAsString());
        assertEquals("Lyon", user.getAsJsonObject("company").getAsJsonObject("geolocation").get("city").getAsString());

        Crisp.setUserNickname("Annie");
        // A change made after loading is sent at once and replaces the stored nickname.
        ChatStandIn.await("nickname sent once loaded", () -> "Annie".equals(session(id).getAsJsonObject("user").get("nickname").getAsString()));
    }

    @Test
    public void c3SessionDataSegmentsAndEventsAreKeptUntilLoadedThenSent() throws Exception {
        Crisp.configure(context, website);
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionInt("seats", 3);
        Crisp.setSessionBool("trial", false);
        // The key containing a space is dropped, so data ends with three keys.
        Crisp.setSessionString("bad key", "dropped");
        // The expected result stores this segment without its double quotes. Of the two segments
        // added without overwrite, only a is kept, which gives two segments.
        Crisp.setSessionSegment("\"'vip'\"");
        Crisp.setSessionSegments(Arrays.asList("a", "''"), false);
        Crisp.pushSessionEvent(new SessionEvent("signup", SessionEvent.Color.GREEN));
        String id = connect();

        // Each part is checked by its count, since the parts may reach the server at different
        // times.
        ChatStandIn.await("data, segments and events", () -> session(id).getAsJsonArray("events").size() == 1
                && session(id).getAsJsonArray("segments").size() == 2 && session(id).getAsJsonObject("data").size() == 3);
        JsonObject session = session(id);
        assertEquals("{\"plan\":\"pro\",\"seats\":3,\"trial\":false}", session.getAsJsonObject("data").toString());
        assertEquals("[\"'vip'\",\"a\"]", session.getAsJsonArray("segments").toString());
        assertEquals("{\"text\":\"signup\",\"color\":\"green\"}", session.getAsJsonArray("events").get(0).toString());

        // With overwrite true the segment list is replaced; a null value is stored as JSON null
        // instead of removing the key.
        Crisp.setSessionSegments(Collections.singletonList("z"), true);
        Crisp.setSessionString("plan", null);
        ChatStandIn.await("overwritten segments", () -> "[\"z\"]".equals(session(id).getAsJsonArray("segments").toString()));
        ChatStandIn.await("null data", () -> session(id).getAsJsonObject("data").get("plan").isJsonNull());
    }

    @Test
    public void c4ShownMessagesAndLatestBotScenarioAreSent() throws Exception {
        Crisp.configure(context, website);
        Crisp.showMessage(new TextContent("Welcome"));
        // Only the last scenario requested before connecting is sent; scenario-1 is replaced by
        // it.
        Crisp.runBotScenario("scenario-1");
        Crisp.runBotScenario("scenario-2");
        String id = connect();

        ChatStandIn.await("scenario", () -> session(id).getAsJsonArray("scenarios").size() == 1);
        JsonObject session = session(id);
        assertEquals("[\"scenario-2\"]", session.getAsJsonArray("scenarios").toString());
        JsonObject message = session.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("text", message.get("type").getAsString());
        assertEquals("Welcome", message.get("content").getAsString());
        // A shown message is stored on the server as coming from the operator.
        assertEquals("operator", message.get("from").getAsString());

        // Shown after connecting, the picker is sent at once as the second message, and its second
        // choice keeps its selected flag.
        Crisp.showMessage(new PickerContent.Builder("pick-1", "Which plan?", Arrays.asList(
                new PickerContent.Choice.Builder("pro", "Pro").build(),
                new PickerContent.Choice.Builder("free", "Free").setSelected(true).build())).build());
        ChatStandIn.await("picker", () -> session(id).getAsJsonArray("messages").size() == 2);
        JsonObject picker = session(id).getAsJsonArray("messages").get(1).getAsJsonObject();
        assertEquals("picker", picker.get("type").getAsString());
        assertEquals("pick-1", picker.getAsJsonObject("content").get("id").getAsString());
        assertTrue(picker.getAsJsonObject("content").getAsJsonArray("choices").get(1).getAsJsonObject().get("selected").getAsBoolean());
    }

    @Test
    public void c5CallbacksFireAndLoggersFilterByLevel() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        Crisp.addLogger(new Logger() {
            @Override
            public void log(Level level, String tag, String message) {
                logs.add(level + " " + message);
            }

            @Override
            public void log(String tag, Throwable throwable) {
                logs.add("throwable " + throwable.getMessage());
            }
        });
        // INFO lets INFO and higher levels through; the level change itself is logged at INFO.
        Crisp.setLogLevel(Logger.Level.INFO);
        Crisp.addCallback(callback);
        Crisp.configure(context, website);
        String id = connect();
        Crisp.onChatboxOpened(context);
        // Sent through the controller directly; it must still fire onMessageSent.
        ChatController.getInstance().sendMessage("hello");
        server.operatorMessage(id, "Hi there");
        ChatStandIn.await("received", () -> events.contains("received Operator: Hi there"));
        // A null notification must neither add an event nor fail.
        Crisp.notifyNotification(null);
        Crisp.onChatboxClosed(context);
        Crisp.removeCallback(callback);
        // The callback is removed by now, so this open must not add a second opened entry.
        Crisp.onChatboxOpened(context);

        // Exact order: session loaded, chat opened, message sent, message received, chat closed.
        assertEquals(Arrays.asList("loaded " + id, "opened", "sent hello", "received Operator: Hi there", "closed"), events);
        assertTrue(logs.contains("INFO Log level set to INFO"));
        // DEBUG is below INFO and is dropped.
        Crisp.log(Logger.Level.DEBUG, Crisp.TAG, "too verbose");
        Crisp.setLogLevel(Logger.Level.ERROR);
        Crisp.log(Logger.Level.WARN, Crisp.TAG, "below error");
        // The throwable still reaches the logger with the level at ERROR.
        Crisp.logError(Crisp.TAG, new IllegalStateException("boom"));
        assertFalse(logs.contains("DEBUG too verbose"));
        assertFalse(logs.contains("WARN below error"));
        assertTrue(logs.contains("throwable boom"));
    }

    @Test
    public void c5ACallbackThatRemovesItselfWhileCalledLetsTheNextOneRun() {
        // This callback removes itself while the close event is being dispatched.
        Crisp.addCallback(new EventsCallback() {
            @Override
            public void onChatClosed() {
                Crisp.removeCallback(this);
            }
        });
        Crisp.addCallback(callback);
        Crisp.onChatboxClosed(context);
        // The callback registered after it still gets the event, exactly once.
        assertEquals(Collections.singletonList("closed"), events);
    }

    @Test
    public void c6ResetWithChatOpenPurgesOnTheServiceAndClosedClearsTheStoredSession() throws Exception {
        Crisp.configure(context, website);
        String first = connect();
        Crisp.onChatboxOpened(context);
        // With the chatbox open, the reset asks the server to purge the session, and a new one is
        // loaded.
        Crisp.resetChatSession(context);
        ChatStandIn.await("new session", () -> {
            String id = Crisp.getSessionIdentifier(context);
            return id != null && !id.equals(first);
        });
        assertEquals(1, server.received(website, "session:purge").size());
        // The purged session no longer exists on the server.
        assertNull(session(first));
        String second = Crisp.getSessionIdentifier(context);

        ActivityLifecycleTracker.onChatPaused(context);
        Crisp.onChatboxClosed(context);
        // After pausing and closing, the joined session stays stored in AppComponents.
        assertEquals(second, AppComponents.getInstance(context).getSessionJoinedEvent().getSessionId());
        // With the chatbox closed, the reset only clears the stored session. No second purge is
        // sent, and the next connect loads a different session.
        Crisp.resetChatSession(context);
        assertNull(AppComponents.getInstance(context).getSessionJoinedEvent());
        assertNotEquals(second, connect());
        assertEquals(1, server.received(website, "session:purge").size());
    }

    @Test
    public void c7HelpdeskRequestsWaitForSettingsAndOpenChatbox() throws Exception {
        // The helpdesk link is on, so a helpdesk request can open the helpdesk once the settings
        // arrive.
        server.putSettings(website, "{\"settings\":{\"helpdesk_link\":true},\"plugins\":{},\"helpdesk_url\":\"https://help.acme.example\"}");
        List<String> opened = new ArrayList<>();
        ChatController.ChatEventListener listener = new ChatController.ChatEventListener() {
            @Override
            public void onHelpdeskOpened() {
                opened.add("helpdesk");
            }

            @Override
            public void onArticle(StateEvent.Article article) {
                opened.add("article " + article.getArticleId() + " " + article.getLocale());
            }
        };
        ChatController.getInstance().addListener(listener);
        try {
            Crisp.configure(context, website);
            // Made before any connection; the request is held until the settings load.
            Crisp.searchHelpdesk(context);
            Crisp.onChatboxOpened(context);
            shadowOf(Looper.getMainLooper()).idle();
            // Nothing opens yet, since the settings are not loaded.
            assertTrue(opened.isEmpty());

            connect();
            shadowOf(Looper.getMainLooper()).idle();
            // Connecting loads the settings, and the held request opens the helpdesk once.
            assertEquals(Collections.singletonList("helpdesk"), opened);

            Crisp.openHelpdeskArticle(context, "cat-1", "art-1", "fr");
            shadowOf(Looper.getMainLooper()).idle();
            // The article event carries the article id and locale; the category is not checked.
            assertEquals(Arrays.asList("helpdesk", "article art-1 fr"), opened);
        } finally {
            // Removed in finally so the listener does not stay on the controller returned by
            // getInstance during later tests.
            ChatController.getInstance().removeListener(listener);
        }
    }

    @Test
    public void c7DisabledHelpdeskIsNotOpened() throws Exception {
        server.putSettings(website, "{\"settings\":{\"helpdesk_link\":false},\"plugins\":{},\"helpdesk_url\":\"https://help.acme.example\"}");
        List<String> opened = new ArrayList<>();
        ChatController.ChatEventListener listener = new ChatController.ChatEventListener() {
            @Override
            public void onHelpdeskOpened() {
                opened.add("helpdesk");
            }
        };
        ChatController.getInstance().addListener(listener);
        try {
            Crisp.configure(context, website);
            connect();
            Crisp.onChatboxOpened(context);
            Crisp.searchHelpdesk(context);
            shadowOf(Looper.getMainLooper()).idle();
            // The settings report the helpdesk as off, and the request opens nothing.
            assertFalse(AppComponents.getInstance(context).getSettingsEvent().isHelpdeskEnabled());
            assertTrue(opened.isEmpty());
        } finally {
            ChatController.getInstance().removeListener(listener);
        }
    }

    @Test
    public void gifAndHelpdeskSearchesAnswerFromWhatTheServiceHolds() throws Exception {
        // Two GIFs and two articles are stored, and each search must match only one of them.
        server.putCatalog(website, "gifs", "[{\"url\":\"https://gifs.example/cat.gif\",\"title\":\"Cat\"},{\"url\":\"https://gifs.example/dog.gif\",\"title\":\"Dog\"}]");
        server.putCatalog(website, "articles", "[{\"category_id\":\"c\",\"article_id\":\"a1\",\"title\":\"Reset your password\"},{\"category_id\":\"c\",\"article_id\":\"a2\",\"title\":\"Billing\"}]");
        List<String> found = new CopyOnWriteArrayList<>();
        ChatController.ChatEventListener listener = new ChatController.ChatEventListener() {
            @Override
            public void onGifsSearch(GifsSearchEvent event) {
                found.add("gifs " + event.getItems().size() + " " + event.getItems().get(0).getUrl());
            }

            @Override
            public void onState(StateEvent state) {
                found.add("articles " + state.getArticles().size() + " " + state.getArticles().get(0).getArticleId());
            }
        };
        ChatController.getInstance().addListener(listener);
        try {
            Crisp.configure(context, website);
            connect();
            // Both calls return true once connected.
            assertTrue(ChatController.getInstance().searchGifs("cat"));
            assertTrue(ChatController.getInstance().searchHelpdesk("password"));
            // Results reach the listener through the main looper, so the looper is idled inside
            // the wait.
            ChatStandIn.await("search results", () -> {
                shadowOf(Looper.getMainLooper()).idle();
                return found.size() == 2;
            });
            // The query cat returns only the first GIF, and password returns only article a1.
            assertTrue(found.contains("gifs 1 https://gifs.example/cat.gif"));
            assertTrue(found.contains("articles 1 a1"));
        } finally {
            ChatController.getInstance().removeListener(listener);
        }
    }

    @Test
    public void disabledSocketIsReportedAndSettingsWithoutOptionsFallBackToDefaults() throws Exception {
        // Settings that disable the socket make the connection fail with SocketDisabledException,
        // and no settings are stored.
        server.putSettings(website, "{\"socket_disabled\":true}");
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        ChatController.ChatEventListener listener = new ChatController.ChatEventListener() {
            @Override
            public void onError(Throwable throwable) {
                errors.add(throwable);
            }
        };
        ChatController.getInstance().addListener(listener);
        try {
            Crisp.configure(context, website);
            ActivityLifecycleTracker.onChatResumed(context);
            ChatStandIn.await("error", () -> {
                shadowOf(Looper.getMainLooper()).idle();
                return !errors.isEmpty();
            });
            assertTrue(errors.get(0) instanceof SocketDisabledException);
            assertNull(AppComponents.getInstance(context).getSettingsEvent());

            // Settings with only a name fall back to the shared WebsiteSettings.DEFAULT, the same
            // instance.
            server.putSettings(website, "{\"website\":\"Acme\"}");
            connect();
            assertSame(WebsiteSettings.DEFAULT, AppComponents.getInstance(context).getSettingsEvent().settings);
        } finally {
            ChatController.getInstance().removeListener(listener);
        }
    }
}
