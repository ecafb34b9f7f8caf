package im.crisp.client.internal.picker;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.picker.carousel.CarouselItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousel content (type {@code carousel}): a text and its cards.
 */
public final class TargetsItem extends MessageContent {

    @SerializedName("text")
    private final String text;
    @SerializedName("targets")
    private final List<CarouselItem> targets;

    public TargetsItem(@NonNull String text, @NonNull List<CarouselItem> targets) {
        this.text = text;
        this.targets = targets;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<CarouselItem> getTargets() {
        return targets != null ? targets : new ArrayList<>();
    }

    @Override
    public Content toContent() {
        List<CarouselContent.Target> list = new ArrayList<>();
        for (CarouselItem item : getTargets()) list.add(item.toExternal());
        return new CarouselContent(text, list);
    }
}
