/*
 * CommonMark image node that can carry a video flag, which the image visitor reads to choose the
 * play button overlay. The flag is false unless the three-argument constructor sets it.
 */
package im.crisp.client.internal.markdown2;

import org.commonmark.node.Image;

public final class VideoImage extends Image {
  private boolean video;

  public VideoImage(String destination, String title) {
    super(destination, title);
  }

  public VideoImage() {}

  public boolean isVideo() {
    return video;
  }

  @Override
  public String toStringAttributes() {
    return super.toStringAttributes() + ", isVideo=" + this.video;
  }

  public VideoImage(String destination, String title, boolean isVideo) {
    super(destination, title);
    this.video = isVideo;
  }
}
