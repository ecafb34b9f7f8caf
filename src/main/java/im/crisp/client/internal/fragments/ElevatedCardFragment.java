package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import im.crisp.client.R;

/**
 * Base class for elevated card fragments.
 */
abstract class ElevatedCardFragment extends Fragment {
    /**
     * Overlay view around the card; tapping it dismisses the card.
     */
    @Nullable
    private ViewGroup overlayView;

    /**
     * Already inflated once onCreateView returns. Inflating it again fails, because an inflated
     * stub no longer has a parent.
     */
    @Nullable
    protected ViewStub contentStub;

    /**
     * Gets ID of the layout to be inflated by the content stub.
     */
    @LayoutRes
    public abstract int getContentLayoutId();

    /**
     * Called when the user intends to close the fragment.
     */
    public abstract void onDismissRequested();

    /**
     * Handles pressing the back button by dismissing the fragment.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back presses go through the same dismissal path as overlay taps.
            ElevatedCardFragment.this.onDismissRequested();
        }
    };

    /**
     * The base class never calls this. A subclass must call it after onCreateView, or taps on the
     * overlay do nothing.
     */
    public void setupOverlayClick() {
        this.overlayView.setOnClickListener(this::onOverlayClick);
    }

    /**
     *
     * @param savedInstanceState The last saved instance state of the Fragment,
     *                           or null if this is a freshly created Fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.requireContext();

        // Set up transitions
        TransitionInflater inflater = TransitionInflater.from(context);

        Transition enter = inflater.inflateTransition(R.transition.crisp_sdk_elevated_card_enter);
        this.setEnterTransition(enter);

        Transition exit = inflater.inflateTransition(R.transition.crisp_sdk_elevated_card_exit);
        this.setExitTransition(exit);

        // Bound to this fragment's lifecycle, so the callback only intercepts back while the
        // fragment is at least started.
        OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();
        dispatcher.addCallback(this, this.backPressedCallback);
    }

    /**
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_sdk_fragment_card_elevated, container, false);
        this.overlayView = root.findViewById(R.id.crisp_sdk_card_overlay);
        this.contentStub = root.findViewById(R.id.crisp_sdk_card_content);
        // The layout must be set before inflate(), which replaces the stub with that layout.
        this.contentStub.setLayoutResource(this.getContentLayoutId());
        this.contentStub.inflate();
        return root;
    }

    /**
     * Called when the overlay is tapped; dismisses the card.
     */
    private void onOverlayClick(@NonNull View view) {
        this.onDismissRequested();
    }

    @Override
    public void onDestroy() {
        // Detaches the callback so back presses stop reaching this fragment.
        this.backPressedCallback.remove();
        super.onDestroy();
    }
}
