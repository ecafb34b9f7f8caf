/*
 * A Markwon plugin that sets theme colors for links, block quotes and code, and installs the SDK's
 * image handling: a minimum-width size resolver, one visitor for Image and VideoImage nodes and
 * one span factory for both. Markwon calls each configure hook on its builders while building. The
 * context is held weakly until the span factory is created.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;

import im.crisp.client.internal.markdown2.ImageNodeVisitor;
import im.crisp.client.internal.markdown2.MinWidthImageSizeResolver;
import im.crisp.client.internal.markdown2.PlayButtonSpanFactory;
import im.crisp.client.internal.markdown2.VideoImage;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;

import java.lang.ref.WeakReference;

import org.commonmark.node.Image;

public final class MarkwonColorPlugin extends AbstractMarkwonPlugin {

    /**
     * Held weakly so the plugin does not keep the context alive; if the context has been collected
     * by the time configureSpansFactory runs, the span factory gets null.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Also serves as the code block text color, while backgroundColor fills block quotes, inline
     * code and code blocks.
     */
    private final int codeTextColor;
    private final int linkColor;
    private final int backgroundColor;

    public MarkwonColorPlugin(Context context,
                              int codeTextColor,
                              int linkColor,
                              int backgroundColor) {
        this.contextRef = new WeakReference<>(context);
        this.codeTextColor = codeTextColor;
        this.linkColor = linkColor;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Preset with white code and link text on black.
     */
    public static MarkwonColorPlugin createDefault(Context context) {
        final int codeTextColor = Color.WHITE;
        final int linkColor = Color.WHITE;
        final int backgroundColor = Color.BLACK;
        return new MarkwonColorPlugin(context, codeTextColor, linkColor, backgroundColor);
    }

    @Override
    public void configureConfiguration(MarkwonConfiguration.Builder builder) {
        final MinWidthImageSizeResolver minWidthImageSizeResolver = new MinWidthImageSizeResolver();
        builder.imageSizeResolver(minWidthImageSizeResolver);
    }

    @Override
    public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
        final PlayButtonSpanFactory playButtonSpanFactory = new PlayButtonSpanFactory(contextRef.get());
        builder.setFactory(Image.class, playButtonSpanFactory);
        builder.setFactory(VideoImage.class, playButtonSpanFactory);
    }

    @Override
    public void configureTheme(MarkwonTheme.Builder builder) {
        // A height of 0 removes the break line drawn under headings.
        builder.headingBreakHeight(0);
        builder.linkColor(this.linkColor);
        builder.blockQuoteColor(this.backgroundColor);
        builder.codeTextColor(this.codeTextColor);
        builder.codeBackgroundColor(this.backgroundColor);
        builder.codeBlockTextColor(this.codeTextColor);
        builder.codeBlockBackgroundColor(this.backgroundColor);
    }

    @Override
    public void configureVisitor(MarkwonVisitor.Builder builder) {
        // One shared visitor instance, like the shared span factory, handles both node types, so
        // Image and VideoImage nodes are processed alike.
        final ImageNodeVisitor imageVisitor = new ImageNodeVisitor();
        builder.on(Image.class, imageVisitor);
        builder.on(VideoImage.class, imageVisitor);
    }

    public static MarkwonColorPlugin create(Context context, int codeTextColor, int linkColor, int backgroundColor) {
        return new MarkwonColorPlugin(context, codeTextColor, linkColor, backgroundColor);
    }
}
