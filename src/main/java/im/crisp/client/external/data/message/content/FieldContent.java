package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A field message content: a question the user answers in a text field.
 */
public final class FieldContent extends Content {

    private final String id;
    private final String text;
    private final String explain;
    private final String value;
    private final boolean required;

    public FieldContent(@NonNull String id, @NonNull String text, @Nullable String explain, @Nullable String value, boolean required) {
        this.id = id;
        this.text = text;
        this.explain = explain;
        this.value = value;
        this.required = required;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @Nullable
    public String getExplain() {
        return explain;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }
}
