/*
 * Holds a field message, meaning a question, its placeholder and two answers. One answer is the
 * draft the visitor is typing, which stays in memory only. The other is the submitted answer,
 * which Gson stores under "value" and toContent passes to FieldContent. mergeFrom copies the
 * submitted answer from another InputMessage.
 */
package im.crisp.client.internal.picker;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;

/**
 * A field message: a question the visitor answers in a text field. The value is what is being
 * typed; the submitted value is the answer sent.
 */
public final class InputMessage extends MessageContent {

    @SerializedName("id")
    private final String id;
    @SerializedName("text")
    private final String text;
    @SerializedName("explain")
    private final String placeholder;
    @SerializedName("value")
    private String submittedValue;
    /**
     * Transient, so Gson neither writes nor reads the draft; it exists only on this object.
     */
    private transient String value;

    public InputMessage(String id, String text, String placeholder) {
        this.id = id;
        this.text = text;
        this.placeholder = placeholder;
    }

    public String getText() {
        return text;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSubmittedValue() {
        return submittedValue;
    }

    public void setSubmittedValue(String submittedValue) {
        this.submittedValue = submittedValue;
    }

    @Override
    public Content toContent() {
        return new FieldContent(id, text, placeholder, submittedValue);
    }

    @Override
    public void mergeFrom(MessageContent content) {
        // Any other content kind leaves the submitted answer as it is; a null answer on the other
        // message clears this one.
        if (content instanceof InputMessage) {
            submittedValue = ((InputMessage) content).submittedValue;
        }
    }
}
