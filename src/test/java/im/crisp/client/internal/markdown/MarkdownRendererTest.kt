/*
 * Robolectric tests of the Markwon instance MarkdownRenderer builds for message bubbles. Each test
 * renders markdown into a TextView inside a FrameLayout card and checks the shown text and which
 * characters each span covers. One test lays the card out and dispatches a touch to follow a link;
 * another serves a PNG over local HTTP and pumps the main looper until the image and formula
 * drawables load.
 */
package im.crisp.client.internal.markdown

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import im.crisp.client.R
import im.crisp.client.internal.util.DimensionUtils
import io.noties.markwon.core.spans.EmphasisSpan
import io.noties.markwon.core.spans.StrongEmphasisSpan
import io.noties.markwon.image.AsyncDrawableSpan
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkdownRendererTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val card = FrameLayout(activity)
    private val text = TextView(activity).also { card.addView(it) }

    /** What MessageViewHolder.renderMarkdown does for a text message bubble. */
    private fun render(markdown: String): Spanned {
        val markwon = MarkdownRenderer.createMarkwon(activity, card, Color.BLACK, Color.BLUE, Color.LTGRAY)
        val spanned = markwon.render(markwon.parse(markdown))
        // The plugin hooks wrap setText as Markwon's own setParsedMarkdown does; afterSetText is
        // where a plugin can start work on the view, such as loading async drawables.
        markwon.plugins.forEach { it.beforeSetText(text, spanned) }
        text.setText(spanned, TextView.BufferType.SPANNABLE)
        markwon.plugins.forEach { it.afterSetText(text) }
        // Reads the text back from the view instead of returning spanned, because a SPANNABLE
        // buffer makes the view hold its own copy, and the hooks may change its spans.
        return text.text as Spanned
    }

    /**
     * Text under each span of type T, in getSpans order; tests sort it where the order is not what
     * they check.
     */
    private inline fun <reified T> Spanned.covered(): List<String> =
        getSpans(0, length, T::class.java).map { subSequence(getSpanStart(it), getSpanEnd(it)).toString() }

    /**
     * Lays the card out 1000 px wide so the TextView has a Layout, then touches 1 px right of and
     * below the top-left of the character at offset; a down then an up at the same point is a
     * click there.
     */
    private fun tap(offset: Int) {
        card.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        card.layout(0, 0, 1000, card.measuredHeight)
        val layout = text.layout
        val x = layout.getPrimaryHorizontal(offset) + 1f
        val y = layout.getLineTop(layout.getLineForOffset(offset)) + 1f
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            text.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
    }

    @Test
    fun messageRendersLinkUnderlineColourAndSmileyAndLinkTapOpensIt() {
        // A backslash-dollar is Kotlin's escape for a literal dollar sign, so the markup is
        // $red[alert]; __this__ gives underline here, not strong emphasis.
        val shown = render("[Docs](https://example.com/docs), __this__ and \$red[alert] :)")

        assertEquals("Docs, this and alert :)", shown.toString())
        assertEquals(listOf("Docs"), shown.covered<ClickableSpan>())
        assertEquals(listOf("this"), shown.covered<UnderlineSpan>())
        val colour = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, colour.foregroundColor)
        assertEquals("alert", shown.subSequence(shown.getSpanStart(colour), shown.getSpanEnd(colour)).toString())
        assertEquals(listOf(":)"), shown.covered<ImageSpan>())

        // Offset 1 is the "o" of "Docs", inside the link.
        tap(1)

        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/docs"), opened.data)
    }

    @Test
    fun smileysBesideEachOtherEachGetAnImageAndAWholeMessageSmileyIsLarge() {
        val shown = render("ok :) :) :\$")
        // Sorted because span order is not asserted; ":$" comes first since '$' (0x24) sorts
        // before ')' (0x29).
        assertEquals(listOf(":$", ":)", ":)"), shown.covered<ImageSpan>().sorted())
        // A smiley among words is 16 dp wide, while one that is the whole message is 32 dp.
        val small = shown.getSpans(0, shown.length, ImageSpan::class.java)[0].drawable.bounds.width()
        assertEquals(DimensionUtils.dpToPx(activity, 16), small)

        val alone = render(":)")
        assertEquals(DimensionUtils.dpToPx(activity, 32), alone.getSpans(0, 2, ImageSpan::class.java).single().drawable.bounds.width())
    }

    @Test
    fun unknownColourStaysTextAndUnderscoreEmphasisStillWorksBesideUnderline() {
        // An unknown colour name leaves "$nocolour[x]" as plain text with no colour span, and
        // single underscores still give emphasis while double ones give underline.
        val shown = render("\$nocolour[x] _em_ **strong** __under__")

        assertEquals("\$nocolour[x] em strong under", shown.toString())
        assertTrue(shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).isEmpty())
        assertEquals(listOf("em"), shown.covered<EmphasisSpan>())
        assertEquals(listOf("strong"), shown.covered<StrongEmphasisSpan>())
        assertEquals(listOf("under"), shown.covered<UnderlineSpan>())
    }

    @Test
    fun aLineEndBesideAColourIsASoftBreakAsBetweenWords() {
        // Both line ends become spaces: "one", newline, "$blue[two]", newline, "three" shows as
        // "one two three".
        assertEquals("one two three", render("one\n\$blue[two]\nthree").toString())
    }

    @Test
    fun imageAndFormulaLoadFromTheirUrls() {
        val png = activity.resources.openRawResource(R.drawable.crisp_play_button).readBytes()
        // Port 0 lets the system pick a free port, read back below; every path answers with the
        // same PNG taken from the drawable resource.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val markdown = "![logo]($base/logo.png) \$\$f1[$base/f1.png](40)"
            val markwon = MarkdownRenderer.createMarkwon(activity, card, Color.BLACK, Color.BLUE, Color.LTGRAY)
            // containsImage works on the parsed tree: true for an image plus a formula, false for
            // plain text.
            assertTrue(MarkdownRenderer.containsImage(markwon.parse(markdown)))
            assertFalse(MarkdownRenderer.containsImage(markwon.parse("no image")))

            val shown = render(markdown)
            val images = shown.getSpans(0, shown.length, AsyncDrawableSpan::class.java).map { it.drawable }
            // One AsyncDrawableSpan each for the image and the formula, identified by URL; sorted
            // since "f1" comes before "logo".
            assertEquals(listOf("$base/f1.png", "$base/logo.png"), images.map { it.destination }.sorted())
            // Polls for up to 10 s: each pass sleeps 20 ms, then idles the main looper so results
            // posted to it are delivered.
            val deadline = SystemClock.uptimeMillis() + 10_000
            while (!images.all { it.hasResult() } && SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(images.all { it.hasResult() })
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }
}
