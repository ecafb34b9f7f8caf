/*
 * Collects a star rating and a written comment in an elevated card and sends both to the chat
 * controller. Five star checkboxes act as one rating control: a change to any star runs
 * selectStars, which checks that star and all before it and clears the rest while the change
 * listener is detached. Every star change and text edit recomputes whether submit is enabled, and
 * submitting counts the leading checked stars as the rating. Dismissing through the overlay or
 * back press asks the controller to hide feedback. Views must be bound in onCreateView before
 * themes and listeners are applied.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ViewTintUtils;
import im.crisp.client.internal.util.ColorUtils;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * This fragment presents the feedback collection form.
 */
public final class FeedbackFragment extends ElevatedCardFragment {
    /**
     * This layout is inflated into the base card's content stub during super.onCreateView, so the
     * feedback views exist once that call returns.
     */
    @Override
    public int getContentLayoutId() {
        return R.layout.crisp_sdk_fragment_feedback;
    }

    /**
     * List of feedback rating checkboxes.
     */
    @Nullable
    private ArrayList<MaterialCheckBox> starCheckBoxes = new ArrayList<>(5);

    /**
     * Displayed fragment title.
     */
    @Nullable
    private TextView titleView;

    /**
     * Container view of the comment field.
     */
    @Nullable
    private TextInputLayout inputLayout;

    /**
     * Comment field.
     */
    @Nullable
    private AppCompatEditText inputEditText;

    /**
     * Feedback submission button.
     */
    @Nullable
    private MaterialButton submitButton;

    /**
     * Turns a tap on any star into a contiguous rating: the star at index and every star before it
     * end up checked, and those after it end up unchecked. Listeners are removed first because
     * setChecked fires the checked-state listener, which would re-enter this method for each box
     * it changes. Example with five stars and index 2: the first loop checks 0, 1 and 2 and leaves
     * i at 3, and the second loop unchecks 3 and 4.
     */
    private void selectStars(int index) {
        this.removeCheckListeners();

        int size = this.starCheckBoxes.size();

        ListIterator<MaterialCheckBox> enableIterator = this.starCheckBoxes.listIterator();

        int i = 0;

        while (i <= index && enableIterator.hasNext()) {
            MaterialCheckBox checkBox = enableIterator.next();
            checkBox.setChecked(true);
            ++i;
        }

        // Starts at i so the second loop continues exactly where the first one stopped. An index
        // past the end checks every box and leaves this loop with nothing to do.
        ListIterator<MaterialCheckBox> disableIterator = this.starCheckBoxes.listIterator(i);

        while (i < size && disableIterator.hasNext()) {
            MaterialCheckBox checkBox = disableIterator.next();
            checkBox.setChecked(false);
            ++i;
        }

        // Recomputed before the listeners are reattached, so the button reflects the new stars.
        this.updateSubmitState();
        this.addCheckListeners();
    }


    /**
     * The rating is the number of checked stars counted from the first one up to the first
     * unchecked one. selectStars keeps the checks contiguous, so with stars 1 to 3 checked this
     * gives 3. Nothing is sent unless the rating is at least 1 and the comment is non-empty, the
     * same condition that enables the button.
     */
    private void submitFeedback() {
        ListIterator<MaterialCheckBox> iterator = this.starCheckBoxes.listIterator();
        int rating = 0;

        while (iterator.hasNext() && iterator.next().isChecked()) {
            ++rating;
        }

        String message = null;
        Editable inputEditable = this.inputEditText.getText();

        if (inputEditable != null && inputEditable.length() > 0) {
            message = inputEditable.toString();
        }

        if (rating > 0 & message != null) {
            ChatController.getInstance().sendFeedback(rating, message);
        }
    }

    /**
     * Back presses and overlay taps from the base class end up here. The controller is asked to
     * hide the feedback card; the fragment does not remove itself.
     */
    @Override
    public void onDismissRequested() {
        ChatController.getInstance().showFeedback(false);
    }

    /**
     * Adds a listener to all the star checkboxes to track changes in their checked state.
     */
    private void addCheckListeners() {
        for (MaterialCheckBox starCheckBox : this.starCheckBoxes) {
            starCheckBox.addOnCheckedStateChangedListener(this.checkedStateListener);
        }
    }

    /**
     * checkedStateListener is a single shared instance, so this detaches exactly what
     * addCheckListeners attached.
     */
    private void removeCheckListeners() {
        for (MaterialCheckBox starCheckBox : this.starCheckBoxes) {
            starCheckBox.removeOnCheckedStateChangedListener(this.checkedStateListener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        this.titleView = root.findViewById(R.id.crisp_sdk_feedback_title);
        // Cleared first because onCreateView can run again for a new view on the same instance,
        // and stale boxes from the old view would otherwise stay in the list and shift the
        // indexes. The order in which stars are added defines each star's index, and so the
        // rating.
        this.starCheckBoxes.clear();
        this.starCheckBoxes.add(root.findViewById(R.id.crisp_sdk_feedback_star_1));
        this.starCheckBoxes.add(root.findViewById(R.id.crisp_sdk_feedback_star_2));
        this.starCheckBoxes.add(root.findViewById(R.id.crisp_sdk_feedback_star_3));
        this.starCheckBoxes.add(root.findViewById(R.id.crisp_sdk_feedback_star_4));
        this.starCheckBoxes.add(root.findViewById(R.id.crisp_sdk_feedback_star_5));
        this.inputLayout = root.findViewById(R.id.crisp_sdk_feedback_input_layout);
        this.inputEditText = root.findViewById(R.id.crisp_sdk_feedback_input_edittext);
        this.submitButton = root.findViewById(R.id.crisp_sdk_feedback_submit);

        // setupOverlayClick also registers the star, text and submit listeners, so all the view
        // fields above must already be set.
        this.applyThemeColors(this.requireContext());
        this.setupOverlayClick();
        return root;
    }

    /**
     * Updates the current submit button state depending on current inputs.
     * Meant to be called after a change in the input fields.
     */
    private void updateSubmitState() {
        // Mirrors the submit condition: the stars stay contiguous, so star 0 being checked means a
        // rating of at least one. Example: two stars checked with an empty comment leaves the
        // button disabled.
        boolean enabled = false;

        CharSequence inputEditCharSequence = this.inputEditText.getText();

        if (this.starCheckBoxes.get(0).isChecked() && inputEditCharSequence != null && inputEditCharSequence.length() > 0) {
            enabled = true;
        }

        this.submitButton.setEnabled(enabled);
    }

    private void onSubmitClicked(@SuppressWarnings("unused") View v) {
        this.submitFeedback();
    }

    private void applyThemeColors(@NonNull Context context) {
        ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        int accent = themeColor.getRegular(context);
        int highlight = themeColor.getShade100(context);

        // Calculations
        TypedValue buttonOutlineDisabledFactor = new TypedValue();
        // Reads the dimen as a float factor, resolving references, which ColorUtils.withAlpha
        // applies to the accent to give the faded color used for the disabled button.
        context.getResources().getValue(R.dimen.crisp_sdk_button_elevated_outlined_disabled, buttonOutlineDisabledFactor, true);
        int accentLess = ColorUtils.withAlpha(accent, buttonOutlineDisabledFactor.getFloat());

        // Apply theme
        this.titleView.setText(ThemeHelper.StringResources.getFeedbackTitle(context));

        ViewTintUtils.setCursorColor(this.inputLayout, accent);
        ViewTintUtils.setSelectHandleColor(this.inputEditText, accent);
        this.inputEditText.setHighlightColor(highlight);
        this.inputEditText.setHint(ThemeHelper.StringResources.getFeedbackHint(context));

        // ColorStateList uses the first state set that matches, so the enabled entry must come
        // first. The empty set matches any state and supplies accentLess whenever the button is
        // disabled.
        int[][] stateSetList = {
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        };

        int[] colorList = {
                accent,
                accentLess
        };

        ColorStateList backgroundTintList = new ColorStateList(stateSetList, colorList);

        this.submitButton.setBackgroundTintList(backgroundTintList);
        this.submitButton.setText(ThemeHelper.StringResources.getFeedbackSubmit(context));
    }

    /**
     * Overrides the base hook so that wiring the overlay click also wires the stars, the comment
     * field and the submit button. The base call makes an overlay tap request dismissal.
     */
    @Override
    public void setupOverlayClick() {
        super.setupOverlayClick();

        // Listen to clicks on the stars
        this.addCheckListeners();

        // Listen to handle changes in the input fields
        TextWatcher inputEditWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                FeedbackFragment.this.updateSubmitState();
            }
        };

        // Each edit re-evaluates the button, so clearing the comment disables submit again.
        this.inputEditText.addTextChangedListener(inputEditWatcher);

        // Listen to clicks on the submit button
        this.submitButton.setOnClickListener(this::onSubmitClicked);
    }


    /**
     * Kept in a final field so that the same object is both added and removed.
     */
    private final MaterialCheckBox.OnCheckedStateChangedListener checkedStateListener

            = (checkbox, state) -> FeedbackFragment.this.onStarCheckedChanged(checkbox, state);

    private void onStarCheckedChanged(@NonNull MaterialCheckBox checkbox, @MaterialCheckBox.CheckedState int state) {
        // indexOf gives the box's position in starCheckBoxes. A result of -1 means the box is not
        // one of the current stars, and the change is ignored.
        int checkedIndex = this.starCheckBoxes.indexOf(checkbox);
        if (checkedIndex != -1) {
            this.selectStars(checkedIndex);
        }
    }
}
