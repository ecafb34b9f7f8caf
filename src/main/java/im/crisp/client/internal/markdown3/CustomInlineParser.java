/*
 * Adds two inline forms starting with `$` to CommonMark parsing: formula references and colored
 * text. specialCharacters marks `$` so the base parser stops there, and parseInline tries
 * parseCustom at each `$`. parseCustom tries FormulaNodeFactory.FORMULA_PATTERN first and
 * ColorNode.COLOR_PATTERN only when no formula text matched. Whenever no node is built, index is
 * set back to the `$` and the base parser handles the text as usual.
 */
package im.crisp.client.internal.markdown3;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.formula.FormulaNodeFactory;
import im.crisp.client.internal.parser.BaseInlineParser;

import java.util.BitSet;
import java.util.regex.Matcher;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParserContext;

final class CustomInlineParser extends BaseInlineParser {

    public CustomInlineParser(@NonNull InlineParserContext context) {
        super(context);
    }

    @NonNull
    @Override
    public BitSet specialCharacters(@NonNull BitSet characters) {
        // Check original characters
        characters = super.specialCharacters(characters);
        // Make sure `$` is a parsed character, so that a text node does not swallow it
        characters.set('$');

        return characters;
    }

    @Nullable
    @Override
    public Node parseInline(@NonNull Node block) {
        // Only `$` takes the custom path; a null result, from no match or an invalid color, falls
        // back to base parsing at the same position.
        Node node = (peek() == '$') ? parseCustom() : null;
        // Fallback to super method
        return node != null ? node : super.parseInline(block);
    }

    // Parse complex structures
    @Nullable
    private Node parseCustom() {
        // Position of the `$`, used to rewind index after a failed attempt.
        int start = this.index;

        // Check formula pattern
        String formulaRaw = match(FormulaNodeFactory.FORMULA_PATTERN);
        if (formulaRaw != null) {
            Matcher formulaMatcher = FormulaNodeFactory.FORMULA_PATTERN.matcher(formulaRaw);
            if (formulaMatcher.find()) {
                String formulaId = formulaMatcher.group(1);
                String formulaUrl = formulaMatcher.group(2);
                String formulaSize = formulaMatcher.group(3);

                // All three groups must be present; if one is missing, no node is built and
                // control drops to the rewind at the end without trying the color pattern.
                if (formulaId != null && formulaUrl != null && formulaSize != null)
                    return FormulaNodeFactory.create(new FormulaNodeFactory(formulaId, formulaUrl, formulaSize));
            }
        } else {
            // Check color pattern
            String colorRaw = match(ColorNode.COLOR_PATTERN);
            if (colorRaw != null) {
                Matcher colorMatcher = ColorNode.COLOR_PATTERN.matcher(colorRaw);
                if (colorMatcher.find()) {
                    String rawColor = colorMatcher.group(1);
                    // Group 1 is the color string and group 2 is the text to be colored.
                    String rawText = colorMatcher.group(2);

                    if (rawColor != null && rawText != null) {
                        final int color;

                        try {
                            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a
                            // known color name, and throws IllegalArgumentException for anything
                            // else.
                            color = Color.parseColor(rawColor);
                        } catch (IllegalArgumentException ignored) {
                            // Color parameter is invalid
                            // Do not render the node
                            this.index = start;
                            return null;
                        }

                        Node node = new ColorNode(color);
                        // The colored content becomes a single plain Text child, so it is not
                        // parsed further here.
                        node.appendChild(new Text(rawText));
                        return node;
                    }
                }
            }
        }

        // No node parsed
        // Reset pointer
        this.index = start;
        return null;
    }
}
