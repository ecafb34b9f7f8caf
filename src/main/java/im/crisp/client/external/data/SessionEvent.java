/*
 * Describes one event for the session timeline: a text plus one of ten fixed colors, both required
 * and fixed once built. Gson writes the name under the key text and the color under the key color.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A named event pushed to the session timeline with {@code Crisp.pushSessionEvent}.
 */
public final class SessionEvent {

    /**
     * Each constant is serialized as its lowercase name, e.g. GREY goes out as grey.
     */
    public enum Color {
        @SerializedName("red") RED,
        @SerializedName("orange") ORANGE,
        @SerializedName("yellow") YELLOW,
        @SerializedName("green") GREEN,
        @SerializedName("blue") BLUE,
        @SerializedName("purple") PURPLE,
        @SerializedName("pink") PINK,
        @SerializedName("brown") BROWN,
        @SerializedName("grey") GREY,
        @SerializedName("black") BLACK
    }

    @SerializedName("text")
    private final String name;
    @SerializedName("color")
    private final Color color;

    public SessionEvent(@NonNull String name, @NonNull Color color) {
        this.name = name;
        this.color = color;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Color getColor() {
        return color;
    }

    @NonNull
    @Override
    public String toString() {
        return "SessionEvent{name=" + name + ", color=" + color + "}";
    }
}
