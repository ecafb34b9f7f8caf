/*
 * Feeds a list of channel items into a RecyclerView with one row per item. Each row is inflated
 * from the channel row layout and handed to a ChannelViewHolder, which binds the item at that
 * row's position.
 */
package im.crisp.client.internal.header;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.channel.ChannelItem;

import java.util.List;

public final class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

    private final List<ChannelItem> channels;

    public ChannelAdapter(@NonNull List<ChannelItem> items) {
        // The list is held by reference, not copied, so a caller that edits it later changes what
        // getItemCount and onBindViewHolder see.
        this.channels = items;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder holder,
                                 final int position) {
        holder.bind(channels.get(position));
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.crisp_sdk_row_channel, parent, false);

        return new ChannelViewHolder(view);
    }

}
