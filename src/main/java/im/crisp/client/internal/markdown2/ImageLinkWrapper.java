/*
 * Walks a parsed CommonMark tree and moves each image that is not already inside a link into a new
 * link with the image's destination and title. process recurses depth-first into a node's
 * children, wraps the node if it is an image, then recurses into the next sibling.
 */
package im.crisp.client.internal.markdown2;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

/**
 * Wraps images in links
 */
public final class ImageLinkWrapper implements PostProcessor {
  private Node wrapInLink(Node imageNode) {
    Node parentNode = imageNode.getParent();

    // We don't convert anything that is a child of a link (e.g. linked image)
    if (parentNode instanceof Link) return imageNode;

    Image image = ((Image) imageNode);

    String destination = image.getDestination();
    String title = image.getTitle();

    Node next = imageNode.getNext();
    Node prev = imageNode.getPrevious();

    Link linkNode = new Link(destination, title);

    // Both inserts leave the link where the image stood: the second one moves it just before next.
    // appendChild then detaches the image from its old spot and puts it inside the link.
    if (prev != null) prev.insertAfter(linkNode);
    if (next != null) next.insertBefore(linkNode);

    linkNode.appendChild(imageNode);

    if (prev == null && next == null && parentNode != null) {
      parentNode.appendChild(linkNode);
    }

    return linkNode;
  }

  @Override
  public Node process(Node node) {

    Node child = node.getFirstChild();

    if (child != null) {
      process(child);
    }

    if (node instanceof Image) {
      node = wrapInLink(node);
    }

    Node next = node.getNext();

    if (next != null) {
      process(next);
    }

    return node;
  }
}
