/*
 * Drives ChatActivity under Robolectric against the local node chat server run by ChatStandIn, and
 * checks what the screen shows and sends. Before each test a fresh website id is registered with
 * settings. A visitor session is then created through the public Crisp calls and paused, and the
 * activity is opened on that session. Server-side actions go over HTTP to the server's control
 * paths. The screen is read by laying out the message list and gathering the visible texts of each
 * row. Robolectric runs queued main-looper work only when the looper is idled, so every screen
 * wait goes through idleUntil, which idles between checks.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.smiley.Smiley;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs C9-C13: the chat screen against the chat service stand-in, driven as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * One ChatStandIn process serves every test in the class; it is started before the first test
     * and stopped after the last.
     */
    private static ChatStandIn server;

    private final Context context = RuntimeEnvironment.getApplication();
    private String website;
    /**
     * Set by open() and used by tearDown to take the activity through pause, stop and destroy; it
     * stays null when no activity was opened.
     */
    private ActivityController<ChatActivity> controller;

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
        // A random website id per test keeps each test's sessions and recorded socket events apart
        // on the shared server, since ChatStandIn.received filters by website id.
        website = "website-" + UUID.randomUUID();
        // Website settings with a name and two operators; c13 reads the name and the operators'
        // nicknames back from the header.
        server.putSettings(website, "{\"website\":\"Acme\",\"settings\":{},\"plugins\":{},"
                + "\"operators\":[{\"user_id\":\"op-1\",\"nickname\":\"Ann Lee\"},{\"user_id\":\"op-2\",\"nickname\":\"Bob\"}]}");
    }

    @After
    public void tearDown() {
        // The activity is destroyed first, then the tracker is paused and the looper idled, so the
        // SDK's posted main-thread work finishes before the next test configures a new website.
        if (controller != null) controller.pause().stop().destroy();
        ActivityLifecycleTracker.onChatPaused(context);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds (up to 10 s).
     */
    private static void idleUntil(String what, ChatStandIn.Check condition) throws Exception {
        // Wall-clock deadline in milliseconds; the condition is checked after each idle, so a
        // condition that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check runs whatever the SDK has posted to the main looper since
            // the last check, which ChatStandIn.await alone never does.
            idle();
            if (condition.ok()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Creates the visitor's session on the service (as an earlier visit would) and returns its id.
     */
    private String existingSession() throws Exception {
        // Resuming the tracker makes the SDK connect for the configured website; the wait polls
        // without idling until a session id is known.
        Crisp.configure(context, website);
        ActivityLifecycleTracker.onChatResumed(context);
        ChatStandIn.await("session loaded", () -> Crisp.getSessionIdentifier(context) != null);
        String session = Crisp.getSessionIdentifier(context);
        // Pausing and idling leave the SDK paused with this session's id known, so c9 can check
        // that the next open() keeps the same session.
        ActivityLifecycleTracker.onChatPaused(context);
        idle();
        return session;
    }

    private ChatActivity open() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // returned activity is already resumed.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        return controller.get();
    }

    private static RecyclerView messages(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        assertNotNull(list);
        // A fixed 1080 by 8000 pixel layout gives the RecyclerView room to bind every row as a
        // child view, so for the short conversations here getChildAt(i) matches adapter position
        // i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /**
     * The texts shown by each row of the conversation, one string per row.
     */
    private static List<String> rows(ChatActivity activity) {
        RecyclerView list = messages(activity);
        List<String> rows = new ArrayList<>();
        // For example, a row with a visible name view and a message view yields "Operator | First
        // hello |" once the trailing space is trimmed.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            collectTexts(list.getChildAt(i), text);
            rows.add(text.toString().trim());
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, so only text a person
        // could see is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty TextView adds its text followed by " | ", depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View rowWith(ChatActivity activity, String text) {
        RecyclerView list = messages(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(list.getChildAt(i), row);
            // Matches a substring of the joined row text and returns the first such row from the
            // top. It returns null while no row has the text, and the waits use that null as "not
            // shown yet".
            if (row.toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void c9OpensTheSessionTheServiceJoinsAndFinishesWhenNotConfigured() throws Exception {
        // A copy-on-write list, so entries the logger adds from any thread are visible to the
        // assertions.
        List<String> errors = new CopyOnWriteArrayList<>();
        Crisp.addLogger(new Logger() {
            @Override
            public void log(Level level, String tag, String message) {}

            @Override
            public void log(String tag, Throwable throwable) {
                // Only throwable messages are kept; logs by level are ignored here.
                errors.add(throwable.getMessage());
            }
        });
        // Opening the chat before Crisp.configure makes the activity finish at once and report the
        // missing configuration through the logger.
        ChatActivity unconfigured = open();
        assertTrue(unconfigured.isFinishing());
        assertTrue(errors.get(errors.size() - 1).contains("has not been configured"));
        controller = null;

        String session = existingSession();
        // The message is stored on the server before the screen opens, so it must be delivered
        // when the activity joins the existing session.
        server.operatorMessage(session, "Welcome back!");
        ChatActivity activity = open();
        assertFalse(activity.isFinishing());
        idleUntil("the held message", () -> rowWith(activity, "Welcome back!") != null);
        // The screen kept the session created earlier instead of starting a new one.
        assertEquals(session, Crisp.getSessionIdentifier(context));
    }

    @Test
    public void c9ANotificationForAnotherStoredSessionSwitchesTheOpenChatToIt() throws Exception {
        // Kept before setUp() replaces the website field, so the intent can still name the first
        // website after the SDK has moved to a second one.
        String otherWebsite = website;
        String otherSession = existingSession();
        server.operatorMessage(otherSession, "From the other website");
        // Calling setUp() again registers a fresh website and assigns it to the website field. The
        // next existingSession() then configures the SDK for that website, which leaves the first
        // session as the other stored one.
        setUp();
        existingSession();
        ChatActivity activity = open();
        // Android pauses a resumed activity around onNewIntent.
        controller.pause().newIntent(new Intent(context, ChatActivity.class).putExtra("sender", "crisp")
                .putExtra("website_id", otherWebsite).putExtra("session_id", otherSession)).resume();
        // Both must hold: the SDK's session id has switched to the first website's session, and
        // the message written to that session is on screen.
        idleUntil("the other session", () -> otherSession.equals(Crisp.getSessionIdentifier(context))
                && rowWith(activity, "From the other website") != null);
    }

    /**
     * An operator writes a message of any kind to the session.
     */
    private static void operatorWrites(String session, String type, String content) throws Exception {
        // The content is inserted as raw JSON, so callers pass a quoted string for text and a JSON
        // object for the other kinds.
        post("/_stand-in/sessions/" + session + "/messages", "{\"type\":\"" + type + "\",\"content\":" + content + "}");
    }

    private static void post(String path, String body) throws Exception {
        // Posts directly to the server's control path on the port ChatStandIn chose; unlike
        // ChatStandIn.request, it asserts a 200 status instead of returning the body.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + ChatStandIn.PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (java.io.OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void c10ShowsEveryKindInOrderWithDatesTypingAndReadMarks() throws Exception {
        String session = existingSession();
        // Written before the screen opens, so it arrives as history once the session is joined.
        operatorWrites(session, "text", "\"First **hello**\"");
        ChatActivity activity = open();
        idleUntil("the held message", () -> rowWith(activity, "First") != null);
        // A date separator, then the message with its markdown rendered.
        assertEquals("Today |", rows(activity).get(0));
        assertEquals("Operator | First hello |", rows(activity).get(1));

        // Each write below adds one row. With the date separator and the first text the list ends
        // at 8 items, so positions 2 to 7 are file, animation, audio, picker, field and carousel
        // in write order.
        operatorWrites(session, "file", "{\"name\":\"report.pdf\",\"type\":\"application/pdf\",\"url\":\"http://127.0.0.1:1/report.pdf\"}");
        operatorWrites(session, "animation", "{\"url\":\"http://127.0.0.1:" + ChatStandIn.PORT + "/process/original/?url=x\"}");
        operatorWrites(session, "audio", "{\"url\":\"http://127.0.0.1:1/voice.ogg\",\"duration\":65}");
        operatorWrites(session, "picker", "{\"id\":\"p1\",\"text\":\"Pick a plan\",\"choices\":[{\"value\":\"a\",\"label\":\"Basic\",\"selected\":false},{\"value\":\"b\",\"label\":\"Pro\",\"selected\":false}]}");
        operatorWrites(session, "field", "{\"id\":\"f1\",\"text\":\"Your order number?\",\"explain\":\"1234\"}");
        operatorWrites(session, "carousel", "{\"text\":\"Our offers\",\"targets\":[{\"title\":\"Offer A\",\"description\":\"Cheap\",\"actions\":[{\"label\":\"See\",\"url\":\"http://127.0.0.1:1/a\"}]}]}");
        // The carousel is the last write, so the wait is on its text.
        idleUntil("every kind", () -> rowWith(activity, "Our offers") != null);
        RecyclerView list = messages(activity);
        assertEquals(8, list.getAdapter().getItemCount());
        assertTrue(rowWith(activity, "report.pdf") != null);
        // Position 3 is the animation row, which holds an image view.
        assertNotNull(list.getChildAt(3).findViewById(R.id.crisp_sdk_image_message));
        // The audio duration of 65 seconds is shown as 1:05, one minute and five seconds.
        assertTrue(rowWith(activity, "1:05") != null);
        assertTrue(rowWith(activity, "Pro") != null);
        assertTrue(rowWith(activity, "Your order number?") != null);
        assertTrue(rowWith(activity, "Offer A") != null);
        // Only the newest message of the operator's streak shows the avatar and the name.
        assertEquals(View.VISIBLE, list.getChildAt(7).findViewById(R.id.crisp_sdk_message_operator).getVisibility());
        // Position 1, the first text, showed "Operator" before the later messages arrived; now
        // only the newest row of the streak, position 7, keeps the operator view visible.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.crisp_sdk_message_operator).getVisibility());

        post("/_stand-in/sessions/" + session + "/typing", "{\"typing\":true}");
        // A typing indicator adds one row after the 8 messages, making 9, and is removed again
        // when typing stops.
        idleUntil("the typing row", () -> messages(activity).getAdapter().getItemCount() == 9);
        assertNotNull(messages(activity).getChildAt(8).findViewById(R.id.crisp_sdk_compose_dot_1));
        post("/_stand-in/sessions/" + session + "/typing", "{\"typing\":false}");
        idleUntil("the typing row gone", () -> messages(activity).getAdapter().getItemCount() == 8);
    }

    @Test
    public void c10APickerChoiceWithAnUnknownActionIsReportedAndTappedWithoutIt() throws Exception {
        String session = existingSession();
        // Collects what the public callback receives, so the test can check the parsed message and
        // not only its row.
        List<Message> received = new CopyOnWriteArrayList<>();
        EventsCallback callback = new EventsCallback() {
            @Override
            public void onMessageReceived(Message message) {
                received.add(message);
            }
        };
        Crisp.addCallback(callback);
        try {
            ChatActivity activity = open();
            // Joined on the service, so the operator's message reaches the open socket.
            idleUntil("the joined session", () -> ChatController.getInstance().isConnected() && server.received(website, "session:join").size() > 0);
            // The single choice carries an action; the message must still be reported and shown.
            operatorWrites(session, "picker", "{\"id\":\"p1\",\"text\":\"Pick a plan\",\"choices\":[{\"value\":\"a\",\"label\":\"Basic\",\"selected\":false,\"action\":{\"type\":\"copy\",\"target\":\"x\"}}]}");
            idleUntil("the picker", () -> !received.isEmpty() && rowWith(activity, "Basic") != null);
            // The reported choice comes back with no action: the action is dropped while the
            // choice itself is kept.
            assertNull(((PickerContent) received.get(0).getContent()).getChoices().get(0).getAction());
            ArrayList<View> choices = new ArrayList<>();
            rowWith(activity, "Basic").findViewsWithText(choices, "Basic", View.FIND_VIEWS_WITH_TEXT);
            // The tap must go through on the choice that lost its action; the test passes if the
            // click does not throw.
            choices.get(0).performClick();
        } finally {
            // Removed in finally so the callback does not collect messages in later tests.
            Crisp.removeCallback(callback);
        }
    }

    @Test
    public void c11SendsTheTypedTextShowsItSentThenReadAndNothingWhenEmpty() throws Exception {
        String session = existingSession();
        ChatActivity activity = open();
        // Waits both for the adapter, which exists once the message list is bound, and for the
        // socket connection, so the send goes out at once.
        idleUntil("the joined session", () -> messages(activity).getAdapter() != null && ChatController.getInstance().isConnected());
        TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        View send = activity.findViewById(R.id.crisp_sdk_send);

        // An empty composer leaves the send button off.
        input.setText("   ");
        // Whitespace-only text counts as empty, so the button stays disabled.
        assertFalse(send.isEnabled());

        input.setText("Hello there");
        assertTrue(send.isEnabled());
        send.performClick();
        // The server stores exactly one message for the session once the send arrives.
        idleUntil("the service holding the message", () -> server.session(session).getAsJsonArray("messages").size() == 1);
        // The test treats full opacity of the message content as the sent state.
        idleUntil("the message shown as sent", () -> {
            View row = rowWith(activity, "Hello there");
            return row != null && row.findViewById(R.id.crisp_sdk_message_content).getAlpha() == 1f;
        });
        assertEquals("Hello there", server.session(session).getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());
        // The composer is cleared after sending.
        assertEquals("", input.getText().toString());

        // The operator reads it: the read mark shows under it.
        post("/_stand-in/sessions/" + session + "/read", "{}");
        // A read signal from the server must make the row's read mark visible.
        idleUntil("the read mark", () -> rowWith(activity, "Hello there").findViewById(R.id.crisp_sdk_message_status_read).getVisibility() == View.VISIBLE);
    }

    @Test
    public void c11TheSendButtonFollowsTheInputAfterTheComposerViewIsRecreated() throws Exception {
        existingSession();
        ChatActivity activity = open();
        idleUntil("the composer", () -> activity.findViewById(R.id.crisp_sdk_compose_input_edittext) != null);
        // FragmentManager.findFragment returns the fragment that owns the composer's input view.
        Fragment compose = FragmentManager.findFragment(activity.findViewById(R.id.crisp_sdk_compose_input_edittext));
        // Detaching and then attaching the fragment, each committed at once, destroy its view and
        // build a new one. The input and send button looked up below are therefore new instances,
        // and the button must still follow the text.
        compose.getParentFragmentManager().beginTransaction().detach(compose).commitNow();
        compose.getParentFragmentManager().beginTransaction().attach(compose).commitNow();
        ((TextView) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hello again");
        assertTrue(activity.findViewById(R.id.crisp_sdk_send).isEnabled());
    }

    @Test
    public void c11AMessageThatCannotBeSentShowsNotDelivered() throws Exception {
        existingSession();
        ChatActivity activity = open();
        idleUntil("the joined session", () -> ChatController.getInstance().isConnected());
        // Disconnecting after the join makes the send fail, which must show the error status on
        // the row.
        ChatController.getInstance().disconnect();
        TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setText("Are you there?");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        idleUntil("the error mark", () -> {
            View row = rowWith(activity, "Are you there?");
            return row != null && row.findViewById(R.id.crisp_sdk_message_status_error).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void c13TheHeaderShowsTheSessionsOperators() throws Exception {
        existingSession();
        ChatActivity activity = open();
        idleUntil("the operators", () -> {
            RecyclerView header = activity.findViewById(R.id.crisp_sdk_header_operators);
            // AT_MOST specs let the header size itself to its content within 1080 by 200. The
            // layout is redone on every check because the operators arrive after the settings
            // load.
            header.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
            header.layout(0, 0, 1080, 200);
            // The two operators from setUp lead to three children here; the first two carry the
            // nicknames as content descriptions.
            return header.getChildCount() == 3;
        });
        RecyclerView header = activity.findViewById(R.id.crisp_sdk_header_operators);
        assertEquals("Ann Lee", header.getChildAt(0).getContentDescription());
        assertEquals("Bob", header.getChildAt(1).getContentDescription());
        // The title is the website name from the settings written in setUp.
        assertEquals("Acme", ((TextView) activity.findViewById(R.id.crisp_sdk_header_title)).getText().toString());
    }

    @Test
    public void c15TheSmileyPickerOpensFromTheComposerAndTypesThePickedSmiley() throws Exception {
        existingSession();
        ChatActivity activity = open();
        idleUntil("the joined session", () -> ChatController.getInstance().isConnected());
        // The picker opens from the composer's smiley button; its grid is looked up on each check
        // because it appears later.
        activity.findViewById(R.id.crisp_sdk_smiley_button).performClick();
        idleUntil("the smiley picker", () -> activity.findViewById(R.id.crisp_sdk_smileys_recycler) != null);
        RecyclerView grid = activity.findViewById(R.id.crisp_sdk_smileys_recycler);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1000);
        // The grid is laid out first so its first cell exists, then that cell's image is tapped.
        grid.getChildAt(0).findViewById(R.id.crisp_sdk_smiley_img).performClick();
        TextView input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        // The tapped smiley's text form, taken from the first entry of Smiley.getList(), must
        // become the whole composer text.
        idleUntil("the smiley typed", () -> input.getText().toString().equals(Smiley.getList().get(0).toText()));
    }
}
