package im.crisp.client.internal.gif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.picker.GifItem;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView} `Adapter` showing a list of GIFs.
 */
public final class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {

    /**
     * List of parsed GIF items.<br>
     * Initial default capacity is set at 10 items and can be resized as required.
     */
    private List<GifItem> items = new ArrayList<>(10);

    /**
     * Sets internal list of items to given list.
     *
     * @param items List of items to be shown.
     */
    @MainThread
    public void setItems(List<GifItem> items) {
        // The given list is kept, not copied. It must not be null, and later changes to it need
        // another notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        if (count > 0) {
            return count;
        } else {
            // With no items, ten rows are still reported so placeholders fill the list.
            // onBindViewHolder binds null for them.
            return 10;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        // An empty list means a placeholder row, so positions 0..9 never index into it.
        holder.bind(items.isEmpty() ? null : items.get(position));
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View gifView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_gif, parent, false);
        return new GifViewHolder(gifView);
    }
}
