/*
 * GIF search results filled by Gson from "results". getItems returns an immutable empty list
 * instead of null when the key is missing, so callers can iterate directly.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.picker.GifItem;

import java.util.Collections;
import java.util.List;

/**
 * The GIFs found for a search.
 */
public final class GifsSearchEvent {

    @SerializedName("results")
    private List<GifItem> items;

    public List<GifItem> getItems() {
        return items != null ? items : Collections.emptyList();
    }
}
