/*
 * Renders a CommonMark image as a Markwon span whose text is the image's alt text. Render props
 * carry the destination, link state and video flag to the span factory registered for VideoImage.
 * Without such a factory, the image is left as plain alt text.
 */
package im.crisp.client.internal.markdown2;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;

public class ImageNodeVisitor implements MarkwonVisitor.NodeVisitor<Image> {
  @Override
  public void visit(@NonNull MarkwonVisitor visitor, @NonNull Image image) {
        final SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoImage.class);
        if (spanFactory == null) {
            visitor.visitChildren(image);
            return;
        }
        // Start of the image's text, so the span covers only what visitChildren appends.
        final int length = visitor.length();

        visitor.visitChildren(image);

        if (length == visitor.length()) {
            // if no text then append object replacement char, so we have something
            // to render (otherwise we won't have any span)
            visitor.builder().append('\uFFFC');
        }

        final boolean isLink = image.getParent() instanceof Link;

        final MarkwonConfiguration configuration = visitor.configuration();
        final String destination = image.getDestination();

        final RenderProps props = visitor.renderProps();
        ImageProps.DESTINATION.set(props, destination);
        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(props, isLink);
        // No explicit size is given, so size resolution depends only on the loaded bounds and the
        // canvas width.
        ImageProps.IMAGE_SIZE.set(props, null);

        // Only a VideoImage flagged as video counts; plain Image nodes are never treated as
        // videos.
        final boolean isVideo = image instanceof VideoImage && ((VideoImage) image).isVideo();
        MarkwonImageProps.imageIsVideo.set(props, isVideo);

        visitor.setSpans(length, spanFactory.getSpans(configuration, props));
    }

}
