package im.crisp.client.internal.z;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A custom {@link RecyclerView.EdgeEffectFactory} to override the design of the edge effects of a RecyclerView.
 */
public final class EdgeEffectColorFactory extends RecyclerView.EdgeEffectFactory {

    /**
     * The color of the edge effect.
     */
    @ColorInt
    private final int edgeColor;

    /**
     * Initialize an Edge Effect Factory with a Context to retrieve the regular Theme Color.
     * @param context Context to retrieve the regular Theme Color.
     */
    public EdgeEffectColorFactory(Context context) {
        // The color is resolved once, from the context given here. Effects created later keep this
        // color.
        edgeColor = ThemeHelper.ThemeColor.getThemeColor().getRegular(context);
    }

    @NonNull
    @Override
    public EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        // The default effect from the superclass is kept; only its color is replaced.
        final EdgeEffect edgeEffect = super.createEdgeEffect(view, direction);
        edgeEffect.setColor(edgeColor);
        return edgeEffect;
    }
}
