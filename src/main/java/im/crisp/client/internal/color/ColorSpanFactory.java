package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

/**
 * Colours a ColorNode's text with ColorProps.COLOR, or with the default colour when none is set.
 */
public final class ColorSpanFactory implements SpanFactory {
    private final int defaultColor;

    public ColorSpanFactory(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        return new ForegroundColorSpan(ColorProps.COLOR.get(props, defaultColor));
    }
}
