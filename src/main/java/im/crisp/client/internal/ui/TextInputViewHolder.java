/*
 * Shows a message that asks the user for a line of text: a themed card with the prompt, an input
 * field and a submit button. While nothing has been submitted the field is editable, and each edit
 * is stored in the InputMessage and sent to ChatController.updateInput. Submitting stores the
 * submitted value, rebinds the holder into its read-only state, then hands the message to
 * ChatController.submitInput. bind must run before any edit or submit, because the watcher and
 * handlers read message and messageId.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ViewTintUtils;
import im.crisp.client.internal.picker.InputMessage;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.DimensionUtils;
import im.crisp.client.internal.util.KeyboardUtils;

final class TextInputViewHolder extends MessageViewHolder {

    /**
     * Pixel end paddings shared by all holders, computed once from 44 dp and 14 dp; zero means not
     * computed yet. The larger editable padding is used while the submit button is visible.
     */
    private static int endPaddingEditable;
    private static int endPaddingSubmitted;

    private InputMessage message;

    private final MaterialCardView card;
    private final TextView messageText;
    private final TextInputLayout inputLayout;
    private final TextInputEditText inputEditText;

    private final MaterialButton submitButton;

    private int textColor;
    /**
     * Reports an edit only when the text differs from the stored value. This way setText in bind,
     * which writes the stored value, does not send that value back as an update.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String current = TextInputViewHolder.this.message.getValue();
            String text = editable.toString();
            if (!text.equals(current)) {
                TextInputViewHolder.this.onTextEdited(text);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    };

    /**
     * Sent with the message to ChatController on every update and submit.
     */
    private long messageId;

    public TextInputViewHolder(View view) {
        super(view);
        if (endPaddingEditable == 0 || endPaddingSubmitted == 0) {
            Context context = view.getContext();
            endPaddingEditable = DimensionUtils.dpToPx(context, 44);
            endPaddingSubmitted = DimensionUtils.dpToPx(context, 14);
        }
        this.card = view.findViewById(R.id.crisp_sdk_text_card);
        this.messageText = view.findViewById(R.id.crisp_sdk_text_message);
        this.inputLayout = view.findViewById(R.id.crisp_sdk_input_layout);
        this.inputEditText = view.findViewById(R.id.crisp_sdk_input_edittext);
        this.submitButton = view.findViewById(R.id.crisp_sdk_input_button);
        // Colors are applied once at creation. This also sets textColor, which bind then uses for
        // rendering the prompt.
        bindStatusTexts(view.getContext());
    }

    /**
     * Example in a left-to-right layout: editable sets the right padding to 44 dp in pixels and
     * shows the button. Submitted sets 14 dp, adds a check start icon, makes the text bold and
     * hides the button. In right-to-left layouts the end is the left side, so the left padding is
     * replaced instead.
     */
    private void applyInputStyle(boolean editable) {
        int endPadding;
        Drawable drawable;
        int typefaceStyle;
        Context context = this.itemView.getContext();
        Resources resources = context.getResources();
        if (editable) {
            drawable = null;
            typefaceStyle = Typeface.NORMAL;
            endPadding = endPaddingEditable;
        } else {
            drawable = resources.getDrawable(R.drawable.crisp_sdk_textfield_starticon_check, (Resources.Theme) null);
            typefaceStyle = Typeface.BOLD;
            endPadding = endPaddingSubmitted;
        }
        this.inputLayout.setStartIconDrawable(drawable);
        boolean rtl = DimensionUtils.isRtl(context);
        TextInputEditText textInputEditText = this.inputEditText;
        int paddingLeft = rtl ? endPadding : textInputEditText.getPaddingLeft();
        int paddingTop = this.inputEditText.getPaddingTop();
        int paddingRight = rtl ? this.inputEditText.getPaddingRight() : endPadding;
        textInputEditText.setPadding(paddingLeft, paddingTop, paddingRight, this.inputEditText.getPaddingBottom());
        TextInputEditText textInputEditText2 = this.inputEditText;
        // Keeps the current typeface family and changes only its style.
        textInputEditText2.setTypeface(textInputEditText2.getTypeface(), typefaceStyle);
        this.submitButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Listeners are attached or detached together with the enabled state. A submitted field
     * therefore neither reports edits nor submits again.
     */
    private void setInputEnabled(boolean enabled) {
        this.inputEditText.setEnabled(enabled);
        if (enabled) {
            this.inputEditText.addTextChangedListener(this.textWatcher);
        } else {
            this.inputEditText.removeTextChangedListener(this.textWatcher);
        }
        this.inputEditText.setOnEditorActionListener(enabled ? this::onEditorAction : null);
        this.submitButton.setEnabled(enabled);
        this.submitButton.setOnClickListener(enabled ? this::onSubmitClick : null);
    }

    private void submitText() {
        String str;
        Editable text = this.inputEditText.getText();
        if (text != null) {
            str = text.toString();
        } else {
            str = null;
        }
        // Null or empty text is ignored and nothing is sent.
        if (str != null && !str.isEmpty()) {
            // The submitted value must be stored before bind, so the rebind shows the read-only
            // state and detaches the listeners before the message is passed to submitInput.
            this.message.setSubmittedValue(str);
            ChatController.getInstance().onInputSubmitted();
            bind(this.message, this.messageId);
            ChatController.getInstance().submitInput(this.messageId, this.message);
        }
    }

    @Override
    public void bindStatusTexts(Context context) {
        super.bindStatusTexts(context);
        ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        int regular = themeColor.getRegular(context);
        int shade100 = themeColor.getShade100(context);
        int reverse = themeColor.getReverse(context);
        this.textColor = reverse;
        int color = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);
        this.card.setCardBackgroundColor(regular);
        this.messageText.setTextColor(reverse);
        this.messageText.setLinkTextColor(reverse);
        ViewTintUtils.setCursorColor(this.inputLayout, regular);
        ViewTintUtils.setSelectHandleColor(this.inputEditText, regular);
        this.inputEditText.setHighlightColor(shade100);
        this.inputEditText.setHintTextColor(color);
        this.submitButton.setBackgroundTintList(ColorUtils.toColorStateList(regular));
        this.submitButton.setIconTint(ColorUtils.toColorStateList(reverse));
    }

    /**
     * A submitted value takes precedence over the draft value, and the field stays editable only
     * while submittedValue is null. Example: a draft of "abc" shows "abc" editable with the
     * button; once submitted, "abc" shows bold with the check icon and no button.
     */
    public void bind(InputMessage inputMessage, long messageId) {
        this.message = inputMessage;
        this.messageId = messageId;
        renderMarkdown(this.card, this.textColor, this.textColor, this.messageText, inputMessage.getText());
        this.inputEditText.setHint(this.message.getPlaceholder());
        String submittedValue = this.message.getSubmittedValue();
        String value = this.message.getValue();
        this.inputEditText.setText(submittedValue != null ? submittedValue : value);
        boolean editable = submittedValue == null;
        applyInputStyle(editable);
        setInputEnabled(editable);
    }

    private void onTextEdited(String str) {
        this.message.setValue(str);
        ChatController.getInstance().updateInput(this.messageId, this.message, false);
    }

    /**
     * If the field already has focus, the keyboard is shown right away. Otherwise a one-time focus
     * listener shows it as soon as requestFocus gives the field focus.
     */
    @Override
    public void onUnbind() {
        if (this.inputEditText.isFocused()) {
            KeyboardUtils.showKeyboard(this.inputEditText);
            return;
        }
        this.inputEditText.setOnFocusChangeListener(this::onFocusChanged);
        this.inputEditText.requestFocus();
    }

    /**
     * The listener removes itself on first focus, so later focus changes do not reopen the
     * keyboard.
     */
    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            this.inputEditText.setOnFocusChangeListener(null);
            KeyboardUtils.showKeyboard(this.inputEditText);
        }
    }

    /**
     * Only the keyboard's send action submits. Returning false for other actions leaves them to
     * the default handling.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitText();
            return true;
        }
        return false;
    }

    private void onSubmitClick(View view) {
        submitText();
    }
}
