/*
 * Commonmark delimiter processor that turns text wrapped in double underscores into an
 * UnderlineNode. Both underscore runs must be at least two long, exactly two are taken from each
 * side, and the nodes between them are moved under the new node.
 */
package im.crisp.client.internal.markdown4;

import androidx.annotation.NonNull;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.delimiter.DelimiterProcessor;
import org.commonmark.parser.delimiter.DelimiterRun;

final class UnderlineDelimiter implements DelimiterProcessor {
  private static final char DELIMITER = '_';

  public UnderlineDelimiter() { }

  @Override
  public char getOpeningCharacter() {
    return DELIMITER;
  }

  @Override
  public char getClosingCharacter() {
    return DELIMITER;
  }

  @Override
  public int getMinLength() {
    return 2;
  }

  @Override
  public int getDelimiterUse(@NonNull DelimiterRun opener, @NonNull DelimiterRun closer) {
    return 2;
  }

  @Override
  public void process(@NonNull Text opener, @NonNull Text closer, int delimiterUse) {
    if (delimiterUse == 2) {
      Node node = new UnderlineNode();

      // The next sibling is read before appendChild because appending unlinks tmp from its current
      // siblings.
      Node tmp = opener.getNext();
      while (tmp != null && tmp != closer) {
        Node next = tmp.getNext();
        node.appendChild(tmp);
        tmp = next;
      }
      opener.insertAfter(node);
    }
  }
}
