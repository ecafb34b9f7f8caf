/*
 * Drives the open chat screen as a person would, against a ChatStandIn server started once for the
 * class. setUp gives each test a fresh website with its own settings, configures Crisp and waits
 * until a session exists. open() then builds ChatActivity and waits until the socket has joined.
 * Tests click and type through helpers: find lays the window out and looks up visible text, shown
 * returns a view by id only when it is on screen, and idleUntil drains the main looper until a
 * check holds. The results are read back from the server's session messages, state and user, or
 * from the next Intent the app starts.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Jobs C15-C22: what the open chat screen offers besides the conversation, against the chat
 * service stand-in, driven as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasTest {

    /**
     * Shared by every test in the class. Settings and received events are keyed by the website id,
     * and setUp draws a new random id for each test, so tests do not see each other's data.
     */
    private static ChatStandIn server;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Used both inside the settings sent to the server and in the URLs the tests expect the app to
     * load or open.
     */
    private final String base = "http://127.0.0.1:" + ChatStandIn.PORT;
    private String website;
    /**
     * Read in setUp once the session exists; operatorWrites, messagesOnService and stateOnService
     * all address the server with it.
     */
    private String session;
    /**
     * Stays null in a test until open() runs, which is why tearDown checks it.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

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
        // The helpdesk_url points at base + "/helpdesk", which c18 expects as the prefix of
        // article URLs. The email and phone channels feed the contact list of c17 and the contact
        // picker of the c22 tests.
        server.putSettings(website, "{\"website\":\"Acme\",\"plugins\":{},\"helpdesk_url\":\"" + base + "/helpdesk\","
                + "\"settings\":{\"helpdesk_link\":true,\"channels\":[\"email\",\"phone\"],\"contact_picker\":true,\"contact_channels\":[\"email\",\"phone\"]},"
                + "\"channels\":{\"email\":\"help@acme.test\",\"phone\":\"+15550100\"}}");
        Crisp.configure(context, website);
        // Marking the chat resumed lets the session load before any screen exists; it is paused
        // again once the identifier is known, and the looper is drained.
        ActivityLifecycleTracker.onChatResumed(context);
        ChatStandIn.await("session loaded", () -> Crisp.getSessionIdentifier(context) != null);
        session = Crisp.getSessionIdentifier(context);
        ActivityLifecycleTracker.onChatPaused(context);
        idle();
    }

    @After
    public void tearDown() {
        // Only tests that called open() have an activity to tear down. It goes through pause, stop
        // and destroy in that order, and the drained looper keeps queued work out of the next
        // test.
        if (controller != null) controller.pause().stop().destroy();
        ActivityLifecycleTracker.onChatPaused(context);
        idle();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        // Joined on the service, so an operator's message reaches the open socket.
        idleUntil("the joined session", () -> ChatController.getInstance().isConnected()
                && server.received(website, "session:join").size() > 0
                && activity.findViewById(R.id.crisp_sdk_fragment_messages) != null);
    }

    private static void idle() {
        // Runs every task queued on the main looper. Work on other threads goes on by itself, so
        // this alone cannot wait for network replies; idleUntil repeats it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each round drains the looper, then checks, then gives up once 10 seconds have passed, then
     * sleeps 50 ms. A check that succeeds on the last round still passes. An exception thrown by
     * the check is not retried and fails the test at once.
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
     * The view of the screen showing this text (laid out first), or null.
     */
    private View find(String text) {
        // A fixed 1080 by 8000 pixel layout makes lists lay out far more rows than a phone-sized
        // window would, so text deep in a list can be found.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        return find(root, text);
    }

    private static View find(View view, String text) {
        // A hidden or gone view and its whole subtree are skipped. The search is depth-first in
        // child order, returns the first match, and compares the complete text exactly.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The list row that holds this view.
     */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private View shown(int id) {
        // Called only for its layout step; the result is ignored. isShown then also requires every
        // ancestor to be visible, so a view inside a hidden panel counts as absent.
        find("");
        View view = activity.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    private void operatorWrites(String type, String content) throws Exception {
        // Posts as the operator of this session. The content is spliced in as raw JSON, so callers
        // pass an object literal, while the type is quoted here. A reply other than 200 fails the
        // test.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/_stand-in/sessions/" + session + "/messages").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"type\":\"" + type + "\",\"content\":" + content + "}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private JsonArray messagesOnService() throws Exception {
        return server.session(session).getAsJsonArray("messages");
    }

    private JsonObject stateOnService() throws Exception {
        JsonObject state = server.session(session).getAsJsonObject("state");
        // A session without state yields an empty object, so polling checks such as
        // has("feedback") return false instead of throwing.
        return state != null ? state : new JsonObject();
    }

    private Intent nextStarted() {
        // Each call takes the next Intent the application started, so successive calls return
        // later ones, and null once none are left.
        return shadowOf(context).getNextStartedActivity();
    }

    private Fragment overlay(String tag) {
        // Overlays such as the gallery are child fragments of the fragment in the content
        // placeholder, found by tag; the result is null when none is added.
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
        FragmentManager manager = container.getChildFragmentManager();
        return manager.findFragmentByTag(tag);
    }

    @Test
    public void c15SendsATappedSmileyAndAFoundGifAndSaysWhenNothingIsFound() throws Exception {
        // The catalog holds one GIF whose URL is served by the test server; c15 expects that exact
        // URL in the sent message.
        server.putCatalog(website, "gifs", "[{\"title\":\"happy cat\",\"url\":\"" + base + "/gifs/cat.gif\"}]");
        open();
        activity.findViewById(R.id.crisp_sdk_smiley_button).performClick();
        idleUntil("the media picker", () -> shown(R.id.crisp_sdk_smileys_recycler) != null);
        RecyclerView smileys = (RecyclerView) shown(R.id.crisp_sdk_smileys_recycler);
        // Tapping the first smiley types its text into the composer; it is not sent until the send
        // button is pressed.
        smileys.getChildAt(0).findViewById(R.id.crisp_sdk_smiley_img).performClick();
        idle();
        // The smiley is typed in the composer, and sent with it.
        assertEquals(Smiley.getList().get(0).toText(), ((TextView) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).getText().toString());
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        idleUntil("the smiley on the service", () -> messagesOnService().size() == 1);
        assertEquals(Smiley.getList().get(0).toText(), messagesOnService().get(0).getAsJsonObject().get("content").getAsString());

        shown(R.id.crisp_sdk_media_gifs_button).performClick();
        TextView search = (TextView) shown(R.id.crisp_sdk_gifs_search_edittext);
        // A query that matches nothing must show the no-results text. "cat" must then give exactly
        // one row, the "happy cat" entry.
        search.setText("nothing like it");
        idleUntil("the empty text", () -> shown(R.id.crisp_sdk_gifs_noresults) != null);
        search.setText("cat");
        idleUntil("one GIF", () -> shown(R.id.crisp_sdk_gifs_recycler) != null
                && ((RecyclerView) shown(R.id.crisp_sdk_gifs_recycler)).getChildCount() == 1);
        ((RecyclerView) shown(R.id.crisp_sdk_gifs_recycler)).getChildAt(0).performClick();
        // The GIF is the second message after the smiley and is sent as an "animation" whose
        // content object carries the URL.
        idleUntil("the GIF on the service", () -> messagesOnService().size() == 2);
        JsonObject gif = messagesOnService().get(1).getAsJsonObject();
        assertEquals("animation", gif.get("type").getAsString());
        assertEquals(base + "/gifs/cat.gif", gif.getAsJsonObject("content").get("url").getAsString());
    }

    @Test
    public void c16SendsTheStarsAndCommentOfTheRatingCardAndAnswersTheRatingPrompt() throws Exception {
        open();
        activity.findViewById(R.id.crisp_sdk_feedback_button).performClick();
        idleUntil("the rating card", () -> shown(R.id.crisp_sdk_feedback_submit) != null);
        View submit = shown(R.id.crisp_sdk_feedback_submit);
        // Tapping star 4 checks stars 1 to 4, shown here by star 3 checked and star 5 not. Submit
        // stays disabled until a comment is typed.
        shown(R.id.crisp_sdk_feedback_star_4).performClick();
        assertTrue(((android.widget.Checkable) shown(R.id.crisp_sdk_feedback_star_3)).isChecked());
        assertTrue(!((android.widget.Checkable) shown(R.id.crisp_sdk_feedback_star_5)).isChecked());
        assertTrue(!submit.isEnabled());
        ((TextView) shown(R.id.crisp_sdk_feedback_input_edittext)).setText("Quick and kind");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The rating lands in the session state as feedback with stars 4 and the comment, and then
        // the card closes.
        idleUntil("the rating on the service", () -> stateOnService().has("feedback"));
        assertEquals(4, stateOnService().getAsJsonObject("feedback").get("stars").getAsInt());
        assertEquals("Quick and kind", stateOnService().getAsJsonObject("feedback").get("comment").getAsString());
        idleUntil("the card closed", () -> shown(R.id.crisp_sdk_feedback_submit) == null);

        operatorWrites("picker", "{\"id\":\"r1\",\"text\":\"Rate us\",\"choices\":[{\"value\":\"rate\",\"label\":\"Rate\",\"selected\":false},"
                + "{\"value\":\"ignore\",\"label\":\"Not now\",\"selected\":false}]}");
        idleUntil("the rating prompt", () -> find("Not now") != null);
        find("Not now").performClick();
        // String.valueOf turns a missing element into "null" and the earlier feedback object into
        // its JSON, so the loop only ends once the prompt's "ignore" answer has stored a plain
        // false.
        idleUntil("the prompt ignored", () -> "false".equals(String.valueOf(stateOnService().get("feedback"))));
        // The prompt stays in the list after being ignored, and its "Rate" choice still opens the
        // rating card.
        find("Rate").performClick();
        idleUntil("the rating card again", () -> shown(R.id.crisp_sdk_feedback_submit) != null);
    }

    @Test
    public void c17ListsTheEnabledChannelsAndOpensOne() throws Exception {
        open();
        idleUntil("the contact button", () -> shown(R.id.crisp_sdk_header_channels) != null);
        shown(R.id.crisp_sdk_header_channels).performClick();
        // Two rows are expected, one per enabled channel in the settings: email first, phone
        // second, described as "Call us".
        idleUntil("the channels", () -> shown(R.id.crisp_sdk_channels_recycler) != null
                && ((RecyclerView) shown(R.id.crisp_sdk_channels_recycler)).getChildCount() == 2);
        RecyclerView channels = (RecyclerView) shown(R.id.crisp_sdk_channels_recycler);
        assertEquals("Call us", channels.getChildAt(1).getContentDescription().toString());
        channels.getChildAt(0).performClick();
        // The email row starts a mailto: Intent with the address from the settings, and the list
        // closes afterwards.
        assertEquals("mailto:help@acme.test", nextStarted().getDataString());
        idleUntil("the picker closed", () -> shown(R.id.crisp_sdk_channels_recycler) == null);
    }

    @Test
    public void c17TheHeaderShowsThreeOperatorsAndCountsTheOthersOnTheWebsiteAvatar() throws Exception {
        StringBuilder operators = new StringBuilder();
        // Builds five operators, op1 to op5, as a JSON array.
        for (int i = 1; i <= 5; i++) operators.append(i > 1 ? "," : "").append("{\"user_id\":\"op").append(i).append("\",\"nickname\":\"Op ").append(i).append("\"}");
        server.putSettings(website, "{\"website\":\"Acme\",\"plugins\":{},\"settings\":{},\"operators\":[" + operators + "]}");
        open();
        idleUntil("the operators", () -> shown(R.id.crisp_sdk_header_operators) != null
                && ((RecyclerView) shown(R.id.crisp_sdk_header_operators)).getChildCount() == 4);
        // The header shows three operator avatars and a fourth item labelled "+2" for the other 5
        // - 3 = 2 operators.
        assertEquals("+2", ((RecyclerView) shown(R.id.crisp_sdk_header_operators)).getChildAt(3).getContentDescription().toString());
    }

    @Test
    public void c18SearchesTheHelpdeskOpensAnArticleAndGoesBackToTheList() throws Exception {
        // Only the first article has a category ("Account"), which the article screen must show.
        server.putCatalog(website, "articles", "[{\"title\":\"Reset your password\",\"description\":\"Steps to reset\",\"slug\":\"reset-password\","
                + "\"locale\":\"en\",\"category\":\"Account\"},{\"title\":\"Billing\",\"description\":\"Invoices\",\"slug\":\"billing\",\"locale\":\"en\"}]");
        open();
        Crisp.searchHelpdesk(context);
        idleUntil("both articles", () -> find("Reset your password") != null && find("Billing") != null);
        ((TextView) shown(R.id.crisp_sdk_helpdesk_search_edittext)).setText("invoice");
        // "invoice" occurs only in Billing's description ("Invoices"), so the password article
        // must drop out of the results.
        idleUntil("the search result", () -> find("Billing") != null && find("Reset your password") == null);
        ((TextView) shown(R.id.crisp_sdk_helpdesk_search_edittext)).setText("nothing like it");
        idleUntil("the empty text", () -> shown(R.id.crisp_sdk_helpdesk_noresults) != null);
        ((TextView) shown(R.id.crisp_sdk_helpdesk_search_edittext)).setText("password");
        idleUntil("the article", () -> find("Reset your password") != null);
        row(find("Reset your password")).performClick();
        idleUntil("the article screen", () -> shown(R.id.crisp_sdk_helpdesk_detail_web) != null);
        assertEquals("Account", ((TextView) shown(R.id.crisp_sdk_helpdesk_detail_category_text)).getText().toString());
        // The in-app reader loads helpdesk_url + "/en/article/" + slug + "/reader/compact", built
        // from the article's locale and slug. The open button starts the same address without
        // "/reader/compact".
        assertEquals(base + "/helpdesk/en/article/reset-password/reader/compact",
                shadowOf((WebView) shown(R.id.crisp_sdk_helpdesk_detail_web)).getLastLoadedUrl());
        shown(R.id.crisp_sdk_helpdesk_detail_open).performClick();
        assertEquals(base + "/helpdesk/en/article/reset-password", nextStarted().getDataString());
        shown(R.id.crisp_sdk_helpdesk_detail_back).performClick();
        idleUntil("the list again", () -> shown(R.id.crisp_sdk_helpdesk_detail_web) == null && shown(R.id.crisp_sdk_helpdesk_results) != null);
    }

    @Test
    public void c20PlaysTheGameUntilStoppedOrBackAndSkipDeclines() throws Exception {
        open();
        // The two choice values are what the game invite uses: "possible" to play,
        // "already_played_or_declined" to skip.
        operatorWrites("picker", "{\"id\":\"g1\",\"text\":\"Game\",\"choices\":[{\"value\":\"possible\",\"label\":\"Play\",\"selected\":false},"
                + "{\"value\":\"already_played_or_declined\",\"label\":\"Skip\",\"selected\":false}]}");
        idleUntil("the game invite", () -> find("Play") != null);
        find("Play").performClick();
        idleUntil("the game", () -> shown(R.id.crisp_sdk_chat_game_web) != null);
        String game = shadowOf((WebView) shown(R.id.crisp_sdk_chat_game_web)).getLastLoadedUrl();
        // The loaded address is fetched directly to check that the server answers it with an HTML
        // page.
        assertEquals(base + "/game/", game);
        HttpURLConnection page = (HttpURLConnection) new URL(game).openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        page.disconnect();
        // While the game is open the session's game state is "default" and the message list is
        // hidden.
        assertEquals("default", stateOnService().get("game").getAsString());
        assertNull(shown(R.id.crisp_sdk_fragment_messages));
        shown(R.id.crisp_sdk_chat_game_stop).performClick();
        idleUntil("the chat again", () -> shown(R.id.crisp_sdk_chat_game_web) == null && shown(R.id.crisp_sdk_fragment_messages) != null);

        // The invite stays in the list, so the game can be started again and then left with the
        // back button instead of the stop button.
        find("Play").performClick();
        idleUntil("the game", () -> shown(R.id.crisp_sdk_chat_game_web) != null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idleUntil("the chat again", () -> shown(R.id.crisp_sdk_chat_game_web) == null && shown(R.id.crisp_sdk_fragment_messages) != null);

        find("Skip").performClick();
        // Skip stores a plain false as the game state; valueOf gives "null" while the key is
        // missing.
        idleUntil("the game declined", () -> "false".equals(String.valueOf(stateOnService().get("game"))));
        assertNull(shown(R.id.crisp_sdk_chat_game_web));
    }

    @Test
    public void c21c22APickerFrameOpensThePageInTheChatAndALinkTheBrowser() throws Exception {
        open();
        operatorWrites("picker", "{\"id\":\"p1\",\"text\":\"Read the docs?\",\"choices\":["
                + "{\"value\":\"doc\",\"label\":\"Docs\",\"selected\":false,\"action\":{\"type\":\"frame\",\"target\":\"" + base + "/docs\"}}]}");
        operatorWrites("picker", "{\"id\":\"p2\",\"text\":\"Visit the site?\",\"choices\":["
                + "{\"value\":\"site\",\"label\":\"Site\",\"selected\":false,\"action\":{\"type\":\"link\",\"target\":\"" + base + "/site\"}}]}");
        idleUntil("the pickers", () -> find("Docs") != null && find("Site") != null);
        find("Docs").performClick();
        idleUntil("the web page", () -> shown(R.id.crisp_sdk_chat_webview_web) != null);
        assertEquals(base + "/docs", shadowOf((WebView) shown(R.id.crisp_sdk_chat_webview_web)).getLastLoadedUrl());
        // Back closes the in-chat page and returns to the message list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idleUntil("the chat again", () -> shown(R.id.crisp_sdk_chat_webview_web) == null && shown(R.id.crisp_sdk_fragment_messages) != null);

        find("Site").performClick();
        assertEquals(base + "/site", nextStarted().getDataString());
    }

    @Test
    public void c19BrowsesDownloadsAndClosesTheImagesFullScreen() throws Exception {
        open();
        // The first image's URL asks the server's resize path for a 512 by 512 picture; the zoom
        // checks below rely on that 512-pixel width.
        operatorWrites("file", "{\"name\":\"first.png\",\"type\":\"image/png\",\"url\":\"" + base + "/process/resize?width=512&height=512\"}");
        operatorWrites("file", "{\"name\":\"second.png\",\"type\":\"image/png\",\"url\":\"" + base + "/img/second.png\"}");
        // The adapter must hold three items once both images have arrived.
        idleUntil("both images", () -> ((RecyclerView) shown(R.id.crisp_sdk_fragment_messages)).getAdapter().getItemCount() == 3);
        RecyclerView list = (RecyclerView) shown(R.id.crisp_sdk_fragment_messages);
        list.getChildAt(1).findViewById(R.id.crisp_sdk_message_content).performClick();
        idleUntil("the gallery", () -> overlay("im.crisp.client.chat.gallery") != null);
        View gallery = overlay("im.crisp.client.chat.gallery").requireView();
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager)
                ((ViewGroup) gallery.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).getChildAt(0);
        // The gallery opens on the first image, so there is no previous button, and the zoom
        // button is hidden while the picture fits.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, gallery.findViewById(R.id.crisp_sdk_gallery_previous).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.crisp_sdk_gallery_zoom).getVisibility());
        // Spreading two fingers enlarges the picture, larger than the screen, and locks the pager;
        // the zoom button fits it again.
        ImageView image = pager.findViewWithTag(0);
        idleUntil("the full picture", () -> image.getDrawable() != null);
        int fitWidth = image.getDrawable().getIntrinsicWidth();
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 150));
        // The second finger goes down at x 170 as pointer index 1, 20 pixels from the first.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 170));
        for (int spread = 40; spread <= 200; spread += 40) {
            // Each step moves the fingers to 160 - spread and 160 + spread, so at the last step
            // (spread 200) they are 400 pixels apart, twenty times the starting 20.
            image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 160 - spread, 160 + spread));
        }
        // The second finger lifts at -40 and 360, where the last move left it, and then the first
        // lifts at -40.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -40, 360));
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, -40));
        assertTrue(image.getDrawable().getIntrinsicWidth() > fitWidth);
        // At most at the picture's own size (512 pixels wide).
        assertEquals(512, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.crisp_sdk_gallery_zoom).getVisibility());
        assertTrue(!pager.isEnabled());
        // The zoom button undoes the zoom: the drawable is back to the fitted width, the button
        // hides and the pager can swipe again.
        gallery.findViewById(R.id.crisp_sdk_gallery_zoom).performClick();
        assertEquals(fitWidth, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, gallery.findViewById(R.id.crisp_sdk_gallery_zoom).getVisibility());
        assertTrue(pager.isEnabled());
        gallery.findViewById(R.id.crisp_sdk_gallery_next).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // On the last image the next button is hidden.
        assertEquals(View.GONE, gallery.findViewById(R.id.crisp_sdk_gallery_next).getVisibility());
        gallery.findViewById(R.id.crisp_sdk_gallery_download).performClick();
        android.app.DownloadManager downloads = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Download hands exactly one request to the system DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        gallery.findViewById(R.id.crisp_sdk_gallery_previous).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        gallery.findViewById(R.id.crisp_sdk_gallery_close).performClick();
        // The close button removes the gallery fragment, so the tag lookup returns null.
        idleUntil("the gallery closed", () -> overlay("im.crisp.client.chat.gallery") == null);
    }

    @Test
    public void c22AnswersAFieldAndOpensACarouselAction() throws Exception {
        open();
        operatorWrites("field", "{\"id\":\"f1\",\"text\":\"Your order number?\",\"explain\":\"1234\"}");
        // The image address carries its own query string, so the carousel can be checked for
        // passing it whole.
        String image = base + "/img/offer.png?size=2&v=1";
        operatorWrites("carousel", "{\"text\":\"Our offers\",\"targets\":[{\"title\":\"Offer A\",\"description\":\"Cheap\",\"image\":\"" + image + "\","
                + "\"actions\":[{\"label\":\"See\",\"url\":\"" + base + "/offers/a\"}]}]}");
        idleUntil("both messages", () -> find("Your order number?") != null && find("See") != null);
        find("See").performClick();
        // The carousel action "See" starts an Intent for its URL.
        assertEquals(base + "/offers/a", nextStarted().getDataString());
        // The picture comes through the image service, which is given its whole address.
        Object request = row(find("Offer A")).findViewById(R.id.crisp_sdk_target_image).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        String loaded = request.toString().replaceFirst("^.*\\[model=(.*), transcodeClass=.*$", "$1");
        assertEquals(image, android.net.Uri.parse(loaded).getQueryParameter("url"));

        View field = row(find("Your order number?"));
        ((TextView) field.findViewById(R.id.crisp_sdk_input_edittext)).setText("A-42");
        field.findViewById(R.id.crisp_sdk_input_button).performClick();
        idleUntil("the answer on the service", () -> {
            for (com.google.gson.JsonElement message : messagesOnService()) {
                // A message whose content is a plain string is skipped, so only an object whose
                // value is "A-42" ends the wait.
                JsonObject content = message.getAsJsonObject().get("content").isJsonObject() ? message.getAsJsonObject().getAsJsonObject("content") : null;
                if (content != null && content.has("value") && "A-42".equals(content.get("value").getAsString())) return true;
            }
            return false;
        });
    }

    @Test
    public void c22AsksHowToGetBackAfterTheFirstMessageAndTakesOnlyAValidEmailOrPhone() throws Exception {
        open();
        ((TextView) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hello");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        idleUntil("the contact picker", () -> find("Email") != null && find("Phone") != null);
        find("Email").performClick();
        idleUntil("the email field", () -> shown(R.id.crisp_sdk_ask_input_edittext) != null);
        // Choosing Email stores "email" as the session's identity state and shows an input with
        // the email keyboard type.
        assertEquals("email", stateOnService().get("identity").getAsString());
        TextView input = (TextView) shown(R.id.crisp_sdk_ask_input_edittext);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
        // "not an address" must be refused without reaching the server; only the valid address
        // reaches the user's email.
        input.setText("not an address");
        shown(R.id.crisp_sdk_ask_input_button).performClick();
        input.setText("visitor@acme.test");
        shown(R.id.crisp_sdk_ask_input_button).performClick();
        idleUntil("the email on the service", () -> server.session(session).getAsJsonObject("user").has("email"));
        assertEquals("visitor@acme.test", server.session(session).getAsJsonObject("user").get("email").getAsString());

        shown(R.id.crisp_sdk_ask_back).performClick();
        // The back button returns to the choices and resets the identity state to "default".
        idleUntil("the choices again", () -> find("Phone") != null && "default".equals(stateOnService().get("identity").getAsString()));
        find("Phone").performClick();
        idleUntil("the phone field", () -> "phone".equals(stateOnService().get("identity").getAsString()));
        input = (TextView) shown(R.id.crisp_sdk_ask_input_edittext);
        // "call me" must be refused in the same way; "+1 555 0100" is accepted as typed.
        input.setText("call me");
        shown(R.id.crisp_sdk_ask_input_button).performClick();
        input.setText("+1 555 0100");
        shown(R.id.crisp_sdk_ask_input_button).performClick();
        idleUntil("the phone on the service", () -> server.session(session).getAsJsonObject("user").has("phone"));
        assertEquals("+1 555 0100", server.session(session).getAsJsonObject("user").get("phone").getAsString());
        // The refused inputs never reached the service.
        assertEquals(2, server.received(website, "session:set_user").size());
    }

    @Test
    public void c22TheContactPickerOfANewSessionShowsItsChoicesAgain() throws Exception {
        open();
        ((TextView) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hello");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        idleUntil("the contact picker", () -> find("Email") != null);
        find("Email").performClick();
        idleUntil("the email field", () -> shown(R.id.crisp_sdk_ask_input_edittext) != null);

        // Resetting makes a new session with a new identifier; the wait also needs the socket
        // connected again before sending.
        Crisp.resetChatSession(context);
        idleUntil("a new session", () -> !session.equals(Crisp.getSessionIdentifier(context)) && ChatController.getInstance().isConnected());
        ((TextView) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hello again");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        // The first message of the new session brings back both choices, and the email field left
        // open in the old session is gone.
        idleUntil("the new contact picker", () -> find("Hello again") != null && find("Email") != null && find("Phone") != null);
        assertNull(shown(R.id.crisp_sdk_ask_input_edittext));
    }

    /**
     * A touch of one or two fingers at these x positions, on one line.
     */
    private static MotionEvent touch(long down, int action, float... xs) {
        // One pointer per x position, with ids 0, 1 and so on, all at y 200 with full pressure. A
        // shared down time makes the events of one call site a single gesture.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the pointers are: no meta or button state, precision 1 in each axis,
        // device 0, no edge flags, touchscreen source and no flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Searches depth-first through each fragment and then its child fragments, returning the first
     * instance of kind or null.
     */
    private static Fragment findFragment(FragmentManager manager, Class<?> kind) {
        for (Fragment fragment : manager.getFragments()) {
            if (kind.isInstance(fragment)) return fragment;
            Fragment found = findFragment(fragment.getChildFragmentManager(), kind);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void c14UploadsAPickedFileAndSendsItOrShowsTheUploadError() throws Exception {
        java.io.File file = new java.io.File(context.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        open();
        // Picks a file twice: first the real file, then a path with ".missing" that does not exist
        // on disk.
        for (String path : new String[] {file.getPath(), file.getPath() + ".missing"}) {
            activity.findViewById(R.id.crisp_sdk_attachment_button).performClick();
            idleUntil("the attachment choices", () -> findFragment(activity.getSupportFragmentManager(), im.crisp.client.internal.gallery.AttachmentDialogFragment.class) != null);
            View dialog = findFragment(activity.getSupportFragmentManager(), im.crisp.client.internal.gallery.AttachmentDialogFragment.class).requireView();
            // The attachment dialog must offer camera and photo buttons besides the file button,
            // which starts a chooser for a result.
            assertNotNull(dialog.findViewById(R.id.crisp_sdk_button_attachment_camera));
            assertNotNull(dialog.findViewById(R.id.crisp_sdk_button_attachment_photo));
            dialog.findViewById(R.id.crisp_sdk_button_attachment_file).performClick();
            idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            // The chooser's result carries a file URI, delivered back to the activity as if a
            // person had picked it.
            shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(path))));
            idle();
        }
        idleUntil("the file on the service", () -> messagesOnService().size() == 1);
        JsonObject sent = messagesOnService().get(0).getAsJsonObject();
        assertEquals("file", sent.get("type").getAsString());
        assertEquals("notes.txt", sent.getAsJsonObject("content").get("name").getAsString());
        String url = sent.getAsJsonObject("content").get("url").getAsString();
        // The sent URL must serve the uploaded bytes, here "hello".
        try (java.io.InputStream in = new URL(url).openStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The missing file cannot be read: the error shows and nothing more is sent.
        idleUntil("the upload error", () -> find(activity.getString(R.string.crisp_sdk_attachment_snackbar_error_access)) != null);
        // The missing file shows the access error, and the message count stays at one.
        assertEquals(1, messagesOnService().size());
    }

    @Test
    public void c23PlaysAndPausesAnAudioMessageAtEachSpeed() throws Exception {
        String url = base + "/voice.ogg";
        // The player is given a 65-second length with no preparation delay for this URL.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(65_000, 0));
        open();
        operatorWrites("audio", "{\"url\":\"" + url + "\",\"duration\":65}");
        // 65 seconds is displayed as 1:05 (1 × 60 + 5), which is also how the row is found.
        idleUntil("the audio message", () -> find("1:05") != null);
        View audio = row(find("1:05"));
        TextView speed = audio.findViewById(R.id.crisp_sdk_audio_control_speed);
        android.widget.SeekBar progress = audio.findViewById(R.id.crisp_sdk_audio_seek);
        com.google.android.material.button.MaterialButton play = audio.findViewById(R.id.crisp_sdk_audio_control_state);
        // The speed button cycles 1× → 1.5× → 2× and back to 1×, ending at normal speed before
        // play.
        assertEquals("1×", speed.getText().toString());
        speed.performClick();
        assertEquals("1.5×", speed.getText().toString());
        speed.performClick();
        assertEquals("2×", speed.getText().toString());
        speed.performClick();
        assertEquals("1×", speed.getText().toString());

        play.performClick();
        // Advancing the main looper by 13 seconds lets playback move the seek bar.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        assertTrue(play.isChecked());
        assertTrue(progress.getProgress() > 0);
        play.performClick();
        idle();
        assertTrue(!play.isChecked());
        int paused = progress.getProgress();
        // After the pause, five more seconds must leave the seek bar where it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(paused, progress.getProgress());
    }
}
