package im.crisp.client.internal.color;

import androidx.annotation.ColorInt;

import org.commonmark.node.CustomNode;

import java.util.regex.Pattern;

/**
 * Inline node for coloured text, written "$color[text]": group 1 is the colour (a name or #hex
 * that Color.parseColor reads), group 2 the text. Anchored, as the inline parser matches from its
 * current index.
 */
public final class ColorNode extends CustomNode {
    public static final Pattern COLOR_PATTERN = Pattern.compile("^\\$(#?[A-Za-z0-9]+)\\[([^\\]\\n]+)\\]");

    @ColorInt
    private final int color;

    public ColorNode(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }
}
