/*
 * Supplies smiley rows to a RecyclerView: each row is inflated from the smiley row layout into a
 * SmileyViewHolder, and binding hands that holder the smiley at its position. The list passed in
 * is stored as is, so the row count follows its current size.
 */
package im.crisp.client.internal.smiley2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.smiley.Smiley;

import java.util.List;

/**
 * Adapter for displaying a list of smileys
 */
public final class SmileyAdapter extends RecyclerView.Adapter<SmileyViewHolder> {
    private final List<Smiley> items;

    /**
     * Constructor for SmileyAdapter
     *
     * @param smileys List of smiley items to display
     */
    public SmileyAdapter(List<Smiley> smileys) {
        items = smileys;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SmileyViewHolder holder, int position) {
        Smiley smileyItem = items.get(position);
        holder.bind(smileyItem);
    }

    @NonNull
    @Override
    public SmileyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_sdk_row_smiley, parent, false);
        return new SmileyViewHolder(view);
    }
}
