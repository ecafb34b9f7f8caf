package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.picker.GifItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The GIFs the chat service found for a search.
 */
public final class GifsSearchEvent {

    @SerializedName("query")
    private String query;
    @SerializedName("results")
    private List<GifItem> items;

    @Nullable
    public String getQuery() {
        return query;
    }

    @NonNull
    public List<GifItem> getItems() {
        return items != null ? items : new ArrayList<>();
    }
}
