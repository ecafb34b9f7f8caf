/*
 * Shows the list from Smiley.getList() in the layout's RecyclerView, which must use a
 * FlexboxLayoutManager. The adapter is built in onAttach and set on each view created afterwards,
 * with the items centered on each line.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import im.crisp.client.R;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.smiley2.SmileyAdapter;

public final class SmileysFragment extends Fragment {

    private SmileyAdapter smileysAdapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // One adapter per attach, reused by every view created while the fragment stays attached.
        smileysAdapter = new SmileyAdapter(Smiley.getList());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_smileys, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.crisp_sdk_smileys_recycler);

        // The cast assumes the layout resource declares a FlexboxLayoutManager on this
        // RecyclerView.
        FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) recyclerView.getLayoutManager();
        // Centering is set only when the layout did not already set it, and requestLayout applies
        // the change.
        if (layoutManager.getJustifyContent() != JustifyContent.CENTER) {
            layoutManager.setJustifyContent(JustifyContent.CENTER);
            layoutManager.requestLayout();
        }

        recyclerView.setAdapter(smileysAdapter);

        return view;
    }
}
