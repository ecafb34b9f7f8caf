/*
 * CommonMark parser extension that swaps in CustomInlineParser for all inline parsing and,
 * depending on a flag fixed at creation, also registers the ImageLinkWrapper post-processor.
 * create is the only way to build it and returns it typed as a plain Extension, ready for
 * Parser.Builder.extensions.
 */
package im.crisp.client.internal.markdown3;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown2.ImageLinkWrapper;

import org.commonmark.Extension;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;
import org.commonmark.parser.InlineParserFactory;
import org.commonmark.parser.Parser;

final class InlineParserExtension implements Parser.ParserExtension {
    private final boolean wrapImagesInLinks;

    private InlineParserExtension(boolean wrapImagesInLinks) {
        this.wrapImagesInLinks = wrapImagesInLinks;
    }

    @NonNull
    public static Extension create(boolean wrapImagesInLinks) {
        return new InlineParserExtension(wrapImagesInLinks);
    }

    @Override
    public void extend(@NonNull Parser.Builder parserBuilder) {
        // Each call of the factory returns a new CustomInlineParser, so parsing state such as
        // index is not shared between parses.
        parserBuilder.inlineParserFactory(new InlineParserFactory() {

            @Override
            @NonNull
            public InlineParser create(@NonNull InlineParserContext inlineParserContext) {
                return new CustomInlineParser(inlineParserContext);
            }
        });

        // The ImageLinkWrapper post-processor is added only when images are wrapped in links;
        // SmileyPlugin passes its smiley flag here.
        if (wrapImagesInLinks)
            parserBuilder.postProcessor(new ImageLinkWrapper());
    }
}
