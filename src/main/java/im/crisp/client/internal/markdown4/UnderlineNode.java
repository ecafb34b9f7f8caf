package im.crisp.client.internal.markdown4;

import org.commonmark.node.CustomNode;

/**
 * Inline node made by UnderlineDelimiter from "__text__"; its children are the underlined text.
 */
final class UnderlineNode extends CustomNode {
}
