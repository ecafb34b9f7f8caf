package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.core.ActivityLifecycleTracker;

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

    private static ChatStandIn server;

    private final Context context = RuntimeEnvironment.getApplication();
    private String website;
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
        website = "website-" + UUID.randomUUID();
        server.putSettings(website, "{\"website\":\"Acme\",\"settings\":{},\"plugins\":{},"
                + "\"operators\":[{\"user_id\":\"op-1\",\"nickname\":\"Ann Lee\"},{\"user_id\":\"op-2\",\"nickname\":\"Bob\"}]}");
    }

    @After
    public void tearDown() {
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
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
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
        Crisp.configure(context, website);
        ActivityLifecycleTracker.onChatResumed(context);
        ChatStandIn.await("session loaded", () -> Crisp.getSessionIdentifier(context) != null);
        String session = Crisp.getSessionIdentifier(context);
        ActivityLifecycleTracker.onChatPaused(context);
        idle();
        return session;
    }

    private ChatActivity open() {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        return controller.get();
    }

    private static RecyclerView messages(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        assertNotNull(list);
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
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            collectTexts(list.getChildAt(i), text);
            rows.add(text.toString().trim());
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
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
            if (row.toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void c9OpensTheSessionTheServiceJoinsAndFinishesWhenNotConfigured() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        Crisp.addLogger(new Logger() {
            @Override
            public void log(Level level, String tag, String message) {}

            @Override
            public void log(String tag, Throwable throwable) {
                errors.add(throwable.getMessage());
            }
        });
        ChatActivity unconfigured = open();
        assertTrue(unconfigured.isFinishing());
        assertTrue(errors.get(errors.size() - 1).contains("has not been configured"));
        controller = null;

        String session = existingSession();
        server.operatorMessage(session, "Welcome back!");
        ChatActivity activity = open();
        assertFalse(activity.isFinishing());
        idleUntil("the held message", () -> rowWith(activity, "Welcome back!") != null);
        assertEquals(session, Crisp.getSessionIdentifier(context));
    }
}
