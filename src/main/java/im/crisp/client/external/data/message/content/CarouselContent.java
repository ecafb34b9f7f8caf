/*
 * Holds a carousel message as a text plus a list of titles, both fixed at construction. The list
 * is stored as passed, not copied, so later changes to it show through getTitles.
 */
package im.crisp.client.external.data.message.content;

import java.util.List;

/**
 * A carousel of cards, each with its links.
 */
public final class CarouselContent extends Content {

    private final String text;
    private final List<String> titles;

    public CarouselContent(String text, List<String> titles) {
        this.text = text;
        this.titles = titles;
    }

    public String getText() {
        return text;
    }

    public List<String> getTitles() {
        return titles;
    }

    @Override
    public String toString() {
        return "CarouselContent{text=" + text + ", titles=" + titles + "}";
    }
}
