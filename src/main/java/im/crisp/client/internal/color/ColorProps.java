package im.crisp.client.internal.color;

import io.noties.markwon.Prop;

public final class ColorProps {
    /** Colour of the ColorNode being rendered, read by ColorSpanFactory. */
    public static final Prop<Integer> COLOR = Prop.of("crisp-color");

    private ColorProps() {}
}
