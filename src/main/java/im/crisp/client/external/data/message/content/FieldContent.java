/*
 * Describes a field message as four strings: an id, the prompt text, an explanation and the
 * current value. All four are fixed at construction and unchecked, so any may be null. When the
 * app sends one, the chat engine turns it into an input message and copies the value across.
 */
package im.crisp.client.external.data.message.content;

/**
 * A field the visitor is asked to fill.
 */
public final class FieldContent extends Content {

    private final String id;
    private final String text;
    private final String explain;
    private final String value;

    public FieldContent(String id, String text, String explain, String value) {
        this.id = id;
        this.text = text;
        this.explain = explain;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getExplain() {
        return explain;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FieldContent{id=" + id + ", text=" + text + ", explain=" + explain + ", value=" + value + "}";
    }
}
