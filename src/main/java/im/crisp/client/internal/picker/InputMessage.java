package im.crisp.client.internal.picker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;

/**
 * Field content (type {@code field}): a question answered in a text field. The value is the
 * draft while typing; once submitted it is also the submitted value and the field is read-only.
 */
public final class InputMessage extends MessageContent {

    @SerializedName("id")
    private final String id;
    @SerializedName("text")
    private final String text;
    @SerializedName("explain")
    private final String placeholder;
    @SerializedName("value")
    private String value;
    @SerializedName("required")
    private final boolean required;
    @SerializedName("submitted")
    private String submittedValue;

    public InputMessage(@NonNull String id, @NonNull String text, @Nullable String placeholder, @Nullable String value, boolean required) {
        this.id = id;
        this.text = text;
        this.placeholder = placeholder;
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
    public String getPlaceholder() {
        return placeholder;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        this.value = value;
    }

    @Nullable
    public String getSubmittedValue() {
        return submittedValue;
    }

    public void submit() {
        submittedValue = value;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public Content toContent() {
        return new FieldContent(id, text, placeholder, value, required);
    }

    @Override
    public boolean isValid() {
        return !required || (value != null && !value.trim().isEmpty());
    }
}
