/*
 * Robolectric tests of push handling and push-token registration, run against one ChatStandIn
 * server shared by the whole class. Before each test, setUp gives the server settings for a fresh
 * website id, registers the collecting callback, configures Crisp, marks the chat as resumed and
 * waits until a session id exists; tearDown undoes the resume and removes the callback. Tests then
 * call CrispNotificationClient directly and check the notification manager, the callback and what
 * the server recorded.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.google.firebase.FirebaseApp;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.core.ActivityLifecycleTracker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job C8: push notifications of the chat and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {

    private static ChatStandIn server;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Collects each payload passed to onNotificationReceived; the first test expects exactly one
     * entry, from the push for the stored session.
     */
    private final List<Map<String, String>> notified = new CopyOnWriteArrayList<>();
    private final EventsCallback callback = new EventsCallback() {
        @Override
        public void onNotificationReceived(Map<String, String> data) {
            notified.add(data);
        }
    };
    private String website;
    private String session;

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
        // A random id per test keeps this test's settings and recorded events apart on the shared
        // server, so counts such as received(website, "push:register") start from zero.
        website = "website-" + UUID.randomUUID();
        server.putSettings(website, "{\"website\":\"Acme\",\"settings\":{},\"plugins\":{}}");
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Crisp.addCallback(callback);
        Crisp.configure(context, website);
        ActivityLifecycleTracker.onChatResumed(context);
        ChatStandIn.await("session loaded", () -> Crisp.getSessionIdentifier(context) != null);
        session = Crisp.getSessionIdentifier(context);
    }

    @After
    public void tearDown() {
        ActivityLifecycleTracker.onChatPaused(context);
        Crisp.removeCallback(callback);
    }

    /**
     * Builds a payload for this website: sender "crisp" is what isCrispNotification needs
     * (removing it gives false below), and only session_id changes between calls.
     */
    private Map<String, String> push(String sessionId) {
        Map<String, String> data = new HashMap<>();
        data.put("sender", "crisp");
        data.put("website_id", website);
        data.put("session_id", sessionId);
        data.put("title", "Acme");
        data.put("body", "Hello");
        return data;
    }

    @Test
    public void c8NotificationOfTheStoredSessionIsShownAndOpensTheChat() {
        FirebaseApp.initializeApp(context);
        CrispNotificationClient.initFcm(context, website, "Acme");
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // A push for a session other than the stored one must not be shown: after it the manager
        // still holds 0 notifications.
        CrispNotificationClient.handleNotification(context, push("session_other"));
        Map<String, String> alien = push(session);
        alien.remove("sender");
        assertFalse(CrispNotificationClient.isCrispNotification(alien));
        assertEquals(0, shadowOf(manager).size());

        TaskStackBuilder back = TaskStackBuilder.create(context).addNextIntent(new Intent(Intent.ACTION_MAIN));
        CrispNotificationClient.handleNotification(context, push(session), back);
        // The notification is posted with the website id as tag and 0 as id, which lets the later
        // push for the same session replace it.
        Notification notification = shadowOf(manager).getNotification(website, 0);
        assertNotNull(notification);
        assertEquals("Hello", shadowOf(notification).getContentText().toString());
        assertEquals(1, notified.size());

        // The pending intent keeps the whole back stack: index 0 is the ACTION_MAIN intent from
        // back, index 1 the chat intent checked below.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[1];
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(CrispNotificationClient.isCrispIntent(tap));
        assertEquals(session, CrispNotificationClient.getSessionId(tap));
        assertTrue(CrispNotificationClient.openChatbox(context, tap));
        assertEquals(ChatActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // A second push for the same session replaces the notification under the same tag and id,
        // and its text becomes "[…]", a newline, then "Hello", instead of "Hello" alone.
        CrispNotificationClient.handleNotification(context, push(session), TaskStackBuilder.create(context).addNextIntent(new Intent(Intent.ACTION_MAIN)));
        assertEquals("[…]\nHello", shadowOf(shadowOf(manager).getNotification(website, 0)).getContentText().toString());
    }

    @Test
    public void c8TokenIsFetchedAndSentOnceTheSessionIsLoaded() throws Exception {
        FirebaseApp.initializeApp(context);
        assertTrue(CrispNotificationClient.isFirebaseAvailable());
        String[] token = new String[1];
        // The token is read right after the call, so this test needs the callback to run before
        // fetchFcmToken returns.
        CrispNotificationClient.fetchFcmToken(t -> token[0] = t);
        assertNotNull(token[0]);

        // This send happens while the chat is paused; registration is only awaited after the
        // second send, once the resumed session has loaded.
        ActivityLifecycleTracker.onChatPaused(context);
        CrispNotificationClient.sendTokenToCrisp(context, token[0]);
        ActivityLifecycleTracker.onChatResumed(context);
        ChatStandIn.await("session loaded", () -> Crisp.getSessionIdentifier(context) != null);
        CrispNotificationClient.sendTokenToCrisp(context, token[0]);
        ChatStandIn.await("token registered", () -> !server.session(session).get("push").isJsonNull());
        assertEquals(token[0], server.session(session).getAsJsonObject("push").get("token").getAsString());
        // A third send of the same token must not register again: the server records exactly 1
        // push:register for this website.
        CrispNotificationClient.sendTokenToCrisp(context, token[0]);
        assertEquals(1, server.received(website, "push:register").size());
    }
}
