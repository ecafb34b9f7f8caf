/*
 * Parser extension that registers a new UnderlineDelimiter on the commonmark parser builder;
 * create() hands it out as an Extension.
 */
package im.crisp.client.internal.markdown4;

import androidx.annotation.NonNull;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

final class UnderlineExtension implements Parser.ParserExtension {
  public UnderlineExtension() { }

  @NonNull
  public static Extension create() {
    return new UnderlineExtension();
  }

  @Override
  public void extend(@NonNull Parser.Builder parserBuilder) {
    UnderlineDelimiter processor = new UnderlineDelimiter();
    parserBuilder.customDelimiterProcessor(processor);
  }
}
