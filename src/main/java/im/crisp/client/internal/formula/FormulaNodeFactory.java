package im.crisp.client.internal.formula;

import androidx.annotation.NonNull;

import org.commonmark.node.Image;
import org.commonmark.node.Node;
import org.commonmark.node.Text;

import java.util.regex.Pattern;

/**
 * Formula written "$$id[url](size)": the formula rendered as an image at url. Group 1 is the id,
 * group 2 the url, group 3 the size. Anchored, as the inline parser matches from its current index.
 */
public final class FormulaNodeFactory {
    public static final Pattern FORMULA_PATTERN = Pattern.compile("^\\$\\$([A-Za-z0-9_-]+)\\[([^\\]\\s]+)\\]\\((\\d+)\\)");

    private final String id;
    private final String url;

    public FormulaNodeFactory(@NonNull String id, @NonNull String url, @NonNull String size) {
        this.id = id;
        this.url = url;
        // The size is not kept: in-text images are sized to the line by the image size resolver.
    }

    /**
     * An image of the formula, its id as the title and the alternative text.
     */
    @NonNull
    public static Node create(@NonNull FormulaNodeFactory formula) {
        final Image image = new Image(formula.url, formula.id);
        image.appendChild(new Text(formula.id));
        return image;
    }
}
