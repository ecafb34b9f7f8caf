package im.crisp.client.internal.picker.carousel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.CarouselContent;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of a carousel: title, description, image and link buttons.
 */
public final class CarouselItem {

    @SerializedName("title")
    private final String title;
    @SerializedName("description")
    private final String description;
    @SerializedName("image")
    private final String imageUrl;
    @SerializedName("actions")
    private final List<CarouselAction> actions;

    public CarouselItem(@NonNull String title, @Nullable String description, @Nullable String imageUrl, @NonNull List<CarouselAction> actions) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.actions = actions;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    @NonNull
    public List<CarouselAction> getActions() {
        return actions != null ? actions : new ArrayList<>();
    }

    @NonNull
    public CarouselContent.Target toExternal() {
        List<CarouselContent.Button> buttons = new ArrayList<>();
        for (CarouselAction action : getActions()) buttons.add(new CarouselContent.Button(action.label, action.url));
        return new CarouselContent.Target(title, description, imageUrl, buttons);
    }

    @NonNull
    public static CarouselItem fromExternal(@NonNull CarouselContent.Target target) {
        List<CarouselAction> actions = new ArrayList<>();
        for (CarouselContent.Button button : target.getButtons()) actions.add(new CarouselAction(button.getLabel(), button.getUrl()));
        return new CarouselItem(target.getTitle(), target.getDescription(), target.getImage(), actions);
    }

    /**
     * A link button of a card.
     */
    public static final class CarouselAction {
        @SerializedName("label")
        private final String label;
        @SerializedName("url")
        private final String url;

        public CarouselAction(@NonNull String label, @NonNull String url) {
            this.label = label;
            this.url = url;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }
}
