/*
 * Markwon plugin that makes rendered links clickable through HighlightLinkMovementMethod while
 * hiding the TextView's own link highlight. configure tells CorePlugin that a movement method is
 * set explicitly, and afterSetText installs the plugin's single instance on each TextView it
 * renders into.
 */
package im.crisp.client.internal.link;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

public final class LinkPlugin extends AbstractMarkwonPlugin {
    /**
     * One movement method per plugin, so every text rendered with it gives feedback on the same
     * target view.
     */
    private final HighlightLinkMovementMethod movementMethod;

    private LinkPlugin(@NonNull View targetView) {
        movementMethod = new HighlightLinkMovementMethod(targetView);
    }

    @NonNull
    public static LinkPlugin create(@NonNull View targetView) {
        return new LinkPlugin(targetView);
    }

    @Override
    public void configure(@NonNull Registry registry) {
        // Keeps CorePlugin from installing its own movement method, which would compete with the
        // one set in afterSetText.
        registry.require(CorePlugin.class).hasExplicitMovementMethod(true);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        // Avoid default background highlighting
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(movementMethod);
    }
}
