package im.crisp.client.internal.markdown3;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown2.ImageLinkWrapper;

import org.commonmark.Extension;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;
import org.commonmark.parser.InlineParserFactory;
import org.commonmark.parser.Parser;

/**
 * Replaces the default inline parser with a factory that creates a new CustomInlineParser for each
 * parse context.
 */
final class InlineParserExtension implements Parser.ParserExtension {
    private final boolean enableTypography;

    private InlineParserExtension(boolean enableTypography) {
        this.enableTypography = enableTypography;
    }

    @NonNull
    public static Extension create(boolean enableTypography) {
        return new InlineParserExtension(enableTypography);
    }

    @Override
    public void extend(@NonNull Parser.Builder parserBuilder) {
        parserBuilder.inlineParserFactory(new InlineParserFactory() {

            @Override
            @NonNull
            public InlineParser create(@NonNull InlineParserContext inlineParserContext) {
                return new CustomInlineParser(inlineParserContext);
            }
        });

        // The ImageLinkWrapper post-processor is added only when typography is enabled;
        // SmileyPlugin passes its smiley flag here.
        if (enableTypography)
            parserBuilder.postProcessor(new ImageLinkWrapper());
    }
}
