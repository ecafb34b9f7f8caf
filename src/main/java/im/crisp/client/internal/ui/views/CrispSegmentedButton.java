/*
 * A LinearLayout of MaterialButtons that acts as a single-choice group. The checked button is also
 * disabled so tapping it again can't clear it, and checking a button unchecks and re-enables the
 * others. Buttons register through addView, and user checks arrive through onCheckedChanged and
 * reach the optional OnButtonCheckedListener, while check selects a button from code. checkedId
 * holds the current choice, or -1 when nothing is selected.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.Set;

public final class CrispSegmentedButton extends LinearLayout implements MaterialButton.OnCheckedChangeListener {
    /**
     * The id of every button added, checked or not. updateCheck
     * ignores ids that are not in it.
     */
    private final Set<Integer> buttonIds = new HashSet<>();
    private int checkedId = -1;
    private OnButtonCheckedListener checkedListener;

    public interface OnButtonCheckedListener {
        void onButtonChecked(int buttonId);
    }

    public CrispSegmentedButton(Context context) {
        super(context);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    private void setButtonState(int buttonId, boolean state) {
        var button = findViewById(buttonId);
        // Ids that are not found, or that belong to a view other than a MaterialButton, are
        // skipped.
        if (!(button instanceof MaterialButton mt)) return;
        if (state) {
            mt.setChecked(true);
            mt.setEnabled(false);
        } else {
            mt.setEnabled(true);
            mt.setChecked(false);
        }
    }

    private MaterialButton getButtonAt(int index) {
        // The cast holds because addView admits only MaterialButton children.
        return (MaterialButton) getChildAt(index);
    }

    private void checkButton(int buttonId) {
        // Every child is visited. With three buttons and buttonId naming the second, the second
        // becomes checked and disabled while the first and third become unchecked and enabled.
        checkedId = buttonId;
        for (int i = 0; i < getChildCount(); i++) {
            var b = getButtonAt(i);
            var id = b.getId();
            setButtonState(id, id == buttonId);
        }
    }

    public void check(int buttonId) {
        updateCheck(buttonId, true);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A child that is not a MaterialButton is dropped and never joins the layout; ViewGroup's
        // shorter addView overloads pass through this one.
        if (!(child instanceof MaterialButton mt)) return;
        super.addView(child, index, params);
        var id = mt.getId();
        buttonIds.add(id);
        mt.addOnCheckedChangeListener(this);
        // A button added already checked takes over the selection, while an unchecked one leaves
        // the current choice as it is.
        updateCheck(id, mt.isChecked());
    }

    public int getCheckedButtonId() {
        return checkedId;
    }

    @Override
    public void onCheckedChanged(MaterialButton button, boolean isChecked) {
        var id = button.getId();
        // Only a newly checked button matters; the unchecked events raised for the buttons that
        // checkButton clears return here.
        if (!isChecked) return;
        setButtonState(id, true);
        checkButton(id);
        notifyListener(id);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (!(child instanceof MaterialButton mt)) return;
        // Only a button that addView registered has its listener detached. Removing the selected
        // button leaves nothing selected.
        if (buttonIds.remove(child.getId())) {
            mt.removeOnCheckedChangeListener(this);
            if (child.getId() == checkedId) {
                checkedId = -1;
            }
        }
    }

    public void setOnButtonCheckedListener(OnButtonCheckedListener listener) {
        this.checkedListener = listener;
    }

    private void updateCheck(int buttonId, boolean isChecked) {
        // Unchecks, ids never added and the id already selected are all ignored, so calling check
        // on the current choice does nothing.
        if (!isChecked) return;
        if (!buttonIds.contains(buttonId)) return;
        if (buttonId == checkedId) return;
        checkButton(buttonId);
    }

    private void notifyListener(int buttonId) {
        if (checkedListener != null) {
            checkedListener.onButtonChecked(buttonId);
        }
    }
}
