package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A carousel message content: a text and cards with link buttons.
 */
public final class CarouselContent extends Content {

    private final String text;
    private final List<Target> targets;

    public CarouselContent(@NonNull String text, @NonNull List<Target> targets) {
        this.text = text;
        this.targets = targets;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<Target> getTargets() {
        return targets;
    }

    public static final class Target {
        private final String title;
        private final String description;
        private final String image;
        private final List<Button> buttons;

        public Target(@NonNull String title, @Nullable String description, @Nullable String image, @NonNull List<Button> buttons) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.buttons = buttons;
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
        public String getImage() {
            return image;
        }

        @NonNull
        public List<Button> getButtons() {
            return buttons;
        }
    }

    public static final class Button {
        private final String label;
        private final String url;

        public Button(@NonNull String label, @NonNull String url) {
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
