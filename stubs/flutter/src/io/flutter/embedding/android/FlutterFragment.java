/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterFragment: a headless
 * fragment (no Flutter view is drawn here) whose delegate owns the engine.
 */
package io.flutter.embedding.android;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class FlutterFragment extends Fragment {
    private FlutterActivityAndFragmentDelegate delegate;

    public FlutterActivityAndFragmentDelegate getDelegate() {
        return delegate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        delegate = new FlutterActivityAndFragmentDelegate((FlutterFragmentActivity) requireActivity());
        delegate.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (delegate != null) delegate.onDetach();
        delegate = null;
    }
}
