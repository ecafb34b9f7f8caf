/*
 * Holds the render prop key that tells span factories an image is a video.
 */
package im.crisp.client.internal.markdown2;

import io.noties.markwon.Prop;

abstract class MarkwonImageProps {

    public static final Prop<Boolean> imageIsVideo = Prop.of("image-is-video");

  private MarkwonImageProps() {}
}
