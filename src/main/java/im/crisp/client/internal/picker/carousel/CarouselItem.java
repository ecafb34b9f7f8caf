/*
 * Gson fills a carousel card's title, description, image URL and links from the JSON keys named on
 * each field. Neither this class nor the nested CarouselAction has setters; each link carries a
 * label and a URL.
 */
package im.crisp.client.internal.picker.carousel;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * A card of a carousel: a picture, a title, a description and its links.
 */
public final class CarouselItem {

    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String imageUrl;
    @SerializedName("actions")
    private List<CarouselAction> actions;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<CarouselAction> getActions() {
        // A card sent without "actions" gives an empty list instead of null.
        return actions != null ? actions : Collections.emptyList();
    }

    /**
     * A link of a card.
     */
    public static final class CarouselAction {
        @SerializedName("label")
        private String label;
        @SerializedName("url")
        private String url;

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }
}
