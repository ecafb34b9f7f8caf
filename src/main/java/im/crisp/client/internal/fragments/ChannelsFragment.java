/*
 * Shows a list of channel items in a RecyclerView over a clickable overlay. The list is given at
 * construction, wrapped in a ChannelAdapter when the fragment attaches, and set on the
 * RecyclerView once the view is inflated. Tapping the overlay asks the shared ChatController to
 * close the channels, and the same fade-scale transition plays on entry and on exit.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.header.ChannelAdapter;
import im.crisp.client.internal.transition.FadeScaleTransition;

import java.util.Collections;
import java.util.List;

public final class ChannelsFragment extends Fragment {
    private final List<ChannelItem> channels;
    private ChannelAdapter channelsAdapter;
    private FrameLayout overlay;

    /**
     * The framework recreates fragments through this no-argument constructor, so a recreated
     * instance shows an empty list instead of the channels it was first built with.
     */
    public ChannelsFragment() {
        channels = Collections.EMPTY_LIST;
    }

    public ChannelsFragment(List<ChannelItem> channels) {
        this.channels = channels;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // onAttach runs before onCreateView, so the adapter already exists when the RecyclerView
        // is given it.
        channelsAdapter = new ChannelAdapter(channels);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var transition = new FadeScaleTransition();
        setEnterTransition(transition);
        setExitTransition(transition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.crisp_sdk_fragment_channels, container, false);
        overlay = view.findViewById(R.id.crisp_sdk_channels_overlay);
        RecyclerView recyclerView = view.findViewById(R.id.crisp_sdk_channels_recycler);
        recyclerView.setAdapter(channelsAdapter);
        setupListeners();
        return view;
    }

    private void setupListeners() {
        overlay.setOnClickListener(ChannelsFragment::onOverlayClick);
    }

    private static void onOverlayClick(View v) {
        ChatController.getInstance().closeChannels();
    }
}
