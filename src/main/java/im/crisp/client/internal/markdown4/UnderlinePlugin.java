/*
 * Markwon plugin that adds underline in three stages. The parser gets UnderlineExtension so
 * double-underscore text becomes UnderlineNode, the spans factory maps UnderlineNode to
 * UnderlineSpanFactory, and the visitor renders each node's children and then applies the spans
 * over them.
 */
package im.crisp.client.internal.markdown4;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;

import java.util.Collections;
import java.util.Set;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

public final class UnderlinePlugin extends AbstractMarkwonPlugin {
  @NonNull
  public static UnderlinePlugin create() {
    return new UnderlinePlugin();
  }

  @Override
  public void configureParser(@NonNull Parser.Builder builder) {
    Set<Extension> extension = Collections.singleton(UnderlineExtension.create());
    builder.extensions(extension);
  }

  @Override
  public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
    builder.setFactory(UnderlineNode.class, new UnderlineSpanFactory());
  }

  @Override
  public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
    builder.on(UnderlineNode.class, new MarkwonVisitor.NodeVisitor<UnderlineNode>() {
      @Override
      public void visit(@NonNull MarkwonVisitor visitor, @NonNull UnderlineNode underlineNode) {
        visitUnderline(visitor, underlineNode);
      }
    });
  }

  private static void visitUnderline(@NonNull MarkwonVisitor visitor, @NonNull UnderlineNode underlineNode) {
    // The length is recorded before the children render, so the spans cover exactly the text they
    // add; the Optional call skips nodes with no registered factory.
    int length = visitor.length();
    visitor.visitChildren(underlineNode);
    visitor.setSpansForNodeOptional(underlineNode, length);
  }
}
