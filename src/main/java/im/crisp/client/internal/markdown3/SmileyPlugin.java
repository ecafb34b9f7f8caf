/*
 * Markwon plugin that wires the SDK's custom inline syntax into rendering. It installs
 * InlineParserExtension, MarkdownLinkResolver, a span factory and visitor for ColorNode, and a
 * CorePlugin text listener that places smiley image spans over matching text. Markwon calls the
 * configure hooks when the instance is built. processMarkdown then runs before each parse and
 * updates the listener's size, so the listener uses the size of the markdown being rendered.
 */
package im.crisp.client.internal.markdown3;

import android.content.Context;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ColorProps;
import im.crisp.client.internal.color.ColorSpanFactory;
import im.crisp.client.internal.link.MarkdownLinkResolver;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.smiley.SmileySpan;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CorePlugin;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.commonmark.parser.Parser;

public final class SmileyPlugin extends AbstractMarkwonPlugin {
    /**
     * Passed to ColorSpanFactory in configureSpansFactory; the factory methods without a color
     * pass -1.
     */
    private int defaultColor;
    /**
     * Only forwarded to InlineParserExtension; the smiley listener is registered in configure
     * whatever this value is.
     */
    private final boolean smileyEnabled;

    private final SmileyTextListener smileyListener;

    /**
     * CorePlugin calls this for each text run added to the output, with start as the run's offset
     * in the builder. Each smiley span's offsets within the run are shifted by start: a run at
     * offset 10 with a smiley at 3..5 gets a span over 13..15.
     */
    public static final class SmileyTextListener implements CorePlugin.OnTextAddedListener {
        @NonNull
        private final WeakReference<Context> contextRef;

        /**
         * Starts at 0 and changes only through setSize, which processMarkdown calls before each
         * render.
         */
        private int size;

        public SmileyTextListener(@NonNull Context context, int size) {
            this(context);
        }

        private SmileyTextListener(@NonNull Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void setSize(int size) {
            this.size = size;
        }

        @Override
        public void onTextAdded(@NonNull MarkwonVisitor visitor, @NonNull String text, int start) {
            // Get inner builder
            SpannableBuilder spannableBuilder = visitor.builder();

            Context context = contextRef.get();
            if (context != null) {
                // The returned spans carry start and end offsets relative to text, not to the
                // whole builder.
                List<SmileySpan> smileySpans = Smiley.getSmileySpans(context, text, size);
                for (SmileySpan span : smileySpans) {
                    final ImageSpan image = span.getSpan();
                    final int spanStart = start + span.getStart();
                    final int spanEnd = start + span.getEnd();
                    final int spanFlags = span.getFlags();
                    spannableBuilder.setSpan(image, spanStart, spanEnd, spanFlags);
                }
            }
        }
    }

    private SmileyPlugin(@NonNull Context context, int defaultColor, boolean smiley) {
        // One listener per plugin, built here and registered with CorePlugin in configure.
        smileyListener = new SmileyTextListener(context, 0);
        this.defaultColor = defaultColor;
        smileyEnabled = smiley;
    }

    @NonNull
    public static SmileyPlugin create(@NonNull Context context) {
        // The four factory methods differ only in their defaults: -1 for the color and false for
        // the smiley flag.
        return new SmileyPlugin(context, -1, false);
    }

    @NonNull
    public static SmileyPlugin createWithColor(@NonNull Context context, int defaultColor) {
        return new SmileyPlugin(context, defaultColor, false);
    }

    @NonNull
    public static SmileyPlugin createWithSmileys(@NonNull Context context, boolean smiley) {
        return new SmileyPlugin(context, -1, smiley);
    }

    @NonNull
    public static SmileyPlugin createWithColorAndSmileys(@NonNull Context context, int defaultColor, boolean smiley) {
        return new SmileyPlugin(context, defaultColor, smiley);
    }

    // Registration in core plugin
    private void registerListener(@NonNull CorePlugin plugin) {
        plugin.addOnTextAddedListener(smileyListener);
    }

    @Override
    public void configure(@NonNull Registry registry) {
        registerListener(registry.require(CorePlugin.class));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        // Links in the rendered markdown are resolved through MarkdownLinkResolver instead of
        // Markwon's default resolver.
        builder.linkResolver(new MarkdownLinkResolver());
    }

    // Setup markdown parser
    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        // The extension replaces the inline parser factory, so inline parsing for this Markwon
        // instance goes through CustomInlineParser.
        builder.extensions(Collections.singleton(InlineParserExtension.create(smileyEnabled)));
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        builder.setFactory(
                ColorNode.class,
                new ColorSpanFactory(defaultColor)
        );
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(ColorNode.class, new MarkwonVisitor.NodeVisitor<ColorNode>() {
            @Override
            public void visit(@NonNull MarkwonVisitor visitor, @NonNull ColorNode colorNode) {
                renderColorNode(visitor, colorNode);
            }
        });
    }

    @Override
    public String processMarkdown(@NonNull String markdown) {
        // The size is the trimmed length of the input: "  hi :) " trims to "hi :)", so the
        // listener gets 5 for this render.
        smileyListener.setSize(markdown.trim().length());
        return super.processMarkdown(markdown);
    }

    // Process special nodes for final render
    private static void renderColorNode(@NonNull MarkwonVisitor visitor, @NonNull ColorNode colorNode) {
        // Taken before the children are visited, so the span covers exactly the text they append.
        final int start = visitor.length();

        visitor.visitChildren(colorNode);

        // The color goes into the render props before setSpansForNodeOptional, which asks the
        // factory registered for ColorNode to build the span from these props.
        ColorProps.COLOR.set(visitor.renderProps(), colorNode.getColor());

        // The optional variant applies nothing when no factory is registered for ColorNode;
        // configureSpansFactory always registers one here.
        visitor.setSpansForNodeOptional(colorNode, start);
    }
}
