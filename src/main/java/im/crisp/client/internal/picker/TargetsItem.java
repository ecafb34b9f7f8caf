/*
 * Holds a carousel message's text and cards as Gson reads them. toContent reduces the cards to
 * their titles, in card order, for the public CarouselContent.
 */
package im.crisp.client.internal.picker;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.picker.carousel.CarouselItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A carousel message: a text followed by cards ("targets") the visitor can browse.
 */
public final class TargetsItem extends MessageContent {

    @SerializedName("text")
    private final String text;
    @SerializedName("targets")
    private final List<CarouselItem> targets;

    public TargetsItem(String text, List<CarouselItem> targets) {
        this.text = text;
        this.targets = targets;
    }

    public String getText() {
        return text;
    }

    public List<CarouselItem> getTargets() {
        // A payload without "targets" reads as an empty list, so callers and toContent can loop
        // without a null check.
        return targets != null ? targets : Collections.emptyList();
    }

    @Override
    public Content toContent() {
        List<String> titles = new ArrayList<>();
        // A card without a title adds null, so title i still belongs to card i.
        for (CarouselItem target : getTargets()) titles.add(target.getTitle());
        return new CarouselContent(text, titles);
    }
}
