package im.crisp.client.internal.markdown

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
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
        markwon.plugins.forEach { it.beforeSetText(text, spanned) }
        text.setText(spanned, TextView.BufferType.SPANNABLE)
        markwon.plugins.forEach { it.afterSetText(text) }
        return text.text as Spanned
    }

    private inline fun <reified T> Spanned.covered(): List<String> =
        getSpans(0, length, T::class.java).map { subSequence(getSpanStart(it), getSpanEnd(it)).toString() }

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
        val shown = render("[Docs](https://example.com/docs), __this__ and \$red[alert] :)")

        assertEquals("Docs, this and alert :)", shown.toString())
        assertEquals(listOf("Docs"), shown.covered<ClickableSpan>())
        assertEquals(listOf("this"), shown.covered<UnderlineSpan>())
        val colour = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, colour.foregroundColor)
        assertEquals("alert", shown.subSequence(shown.getSpanStart(colour), shown.getSpanEnd(colour)).toString())
        assertEquals(listOf(":)"), shown.covered<ImageSpan>())

        tap(1)

        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/docs"), opened.data)
    }
}
