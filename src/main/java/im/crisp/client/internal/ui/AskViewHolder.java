/*
 * Shows a chat picker that asks the visitor for a contact method: first a list of choices, then an
 * email or phone input panel once one is chosen. bind loads the picker and its saved excerpt.
 * onChoiceSelected or onChannelSelected move the holder from PICK to ASK_EMAIL or ASK_PHONE and
 * call showInputField, and the back button returns to the list through resetToPick. Each selection
 * and each change to the typed text is written into the picker and pushed through
 * ChatController.updatePicker with askId, and the chat status follows the visible state. bind must
 * run before any listener fires, because the handlers use ask and askId.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.chat.ChatState.ChatStatus;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.z.ViewTintUtils;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.KeyboardUtils;

import java.util.List;

/**
 * Ask Textfield
 */
final class AskViewHolder extends PickViewHolder {
	/**
	 * Sub-state of the picker to be presented.
	 */
	public enum AskState {
		/**
		 * Pick among channel methods.
		 */
		PICK,

		/**
		 * Enter an email address.
		 */
		ASK_EMAIL,

		/**
		 * Enter a phone number.
		 */
		ASK_PHONE
	}

	/**
	 * Within this class this is the question, input and send panel found by its own id; it and the
	 * inherited content view are switched between by bind, showInputField and resetToPick.
	 */
	private final ViewGroup contentLayout;
	private final CardView cardView;
	private final MaterialButton backButton;
	private final TextView questionText;
	private final TextInputLayout inputLayout;
	private final AppCompatEditText inputEditText;
	private final MaterialButton sendButton;
	/**
	 * Picker set by bind; it is changed in place on each selection or edit and then resent with
	 * askId through updatePicker.
	 */
	private Picker ask;
	private long askId;

	/**
	 * Starts at PICK and returns there on bind and on back; it decides which label, hint, input
	 * type and chat status showInputField applies.
	 */
	private AskState state;

	/**
	 * @param itemView {@link #itemView}
	 */
	public AskViewHolder(View itemView) {
		super(itemView);

		contentLayout = itemView.findViewById(R.id.crisp_sdk_ask_content);
		cardView = itemView.findViewById(R.id.crisp_sdk_ask_card);
		backButton = itemView.findViewById(R.id.crisp_sdk_ask_back);
		questionText = itemView.findViewById(R.id.crisp_sdk_ask_text);
		inputLayout = itemView.findViewById(R.id.crisp_sdk_ask_input_layout);
		inputEditText = itemView.findViewById(R.id.crisp_sdk_ask_input_edittext);
		sendButton = itemView.findViewById(R.id.crisp_sdk_ask_input_button);

		bindStatusTexts(itemView.getContext());

		setupListeners();

		state = AskState.PICK;
	}

	@Override
	public void bindStatusTexts(Context context) {
		super.bindStatusTexts(context);

		// The list's title and hint are rendered as markdown, using the inherited text color for
		// both text and links.
		renderMarkdown(card, textColor, textColor, textMain, ThemeHelper.StringResources.askPickerTitle(context));
		renderMarkdown(card, textColor, textColor, textAsk, ThemeHelper.StringResources.askPickerHint(context));

		final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
		final int regular = themeColor.getRegular(context);
		final int shade100 = themeColor.getShade100(context);
		final int shade900 = themeColor.getShade900(context);
		final int reverse = themeColor.getReverse(context);
		// The placeholder color comes from a fixed resource, so unlike the other colors here it
		// does not follow the theme color.
		final int textInputPlaceholderColor = context.getResources()
			.getColor(R.color.crisp_sdk_textfield_placeholder);

		final ColorStateList reverseStateList = ColorUtils.toColorStateList(reverse);

		cardView.setCardBackgroundColor(regular);
		backButton.setBackgroundTintList(ColorUtils.toColorStateList(shade900));
		backButton.setIconTint(reverseStateList);
		questionText.setTextColor(reverse);
		questionText.setLinkTextColor(reverse);
		ViewTintUtils.setCursorColor(inputLayout, regular); // Cursor
		ViewTintUtils.setSelectHandleColor(inputEditText, regular); // Select handle
		inputEditText.setHighlightColor(shade100); // Highlight area
		inputEditText.setHintTextColor(textInputPlaceholderColor); // Placeholder text
		sendButton.setBackgroundTintList(ColorUtils.toColorStateList(regular));
		sendButton.setIconTint(reverseStateList);
	}

	/**
	 * Reset picker and content to initial state.
	 */
	private void resetToPick() {
		// Clearing the selection and resending the picker makes a later bind show the list instead
		// of reopening this field, since bind restores the first selected choice.
		ask.selectChoice(null);
		ChatController.getInstance().updatePicker(askId, ask, false);

		state = AskState.PICK;
		contentLayout.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);

		pickState.refreshSystemMessages();

		// Clearing the text fires the TextWatcher, which stores an empty excerpt and resends the
		// picker unless the excerpt was already empty.
		inputEditText.setText("");
		ChatController.getInstance().setStatus(ChatStatus.UNDECIDED);
	}

	/**
	 * Show editing layout.
	 */
	private void showInputField() {
		content.setVisibility(View.GONE);
		Context context = itemView.getContext();
		String label = null;
		String hint = null;
		int inputType = InputType.TYPE_CLASS_TEXT;
		ChatStatus chatStatus = ChatStatus.UNDECIDED;
		// PICK matches no case, so it keeps a null label and hint, plain text input and UNDECIDED
		// status.
		switch (state) {
			case ASK_EMAIL:
				label = ThemeHelper.StringResources.askEmailLabel(context);
				hint = ThemeHelper.StringResources.askEmailPlaceholder(context);
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				chatStatus = ChatStatus.EMAIL;
				break;
			case ASK_PHONE:
				label = ThemeHelper.StringResources.askPhoneLabel(context);
				hint = ThemeHelper.StringResources.askPhonePlaceholder(context);
				inputType = InputType.TYPE_CLASS_PHONE;
				chatStatus = ChatStatus.PHONE;
				break;
		}
		questionText.setText(label);
		inputEditText.setHint(hint);
		inputEditText.setInputType(inputType);
		contentLayout.setVisibility(View.VISIBLE);
		// onUnbind is reused here to focus the field and open the keyboard.
		onUnbind();

		ChatController.getInstance().setStatus(chatStatus);
	}

	/**
	 * Validate input and submit message.
	 */
	private void submitInput() {
		Editable inputContent = inputEditText.getText();
		// Nothing is sent if getText returns null.
		if (inputContent == null) {
			return;
		}

		String input = inputContent.toString();
		switch (state) {
			case ASK_EMAIL:
				// Input that fails validation is not sent and stays in the field; only valid input
				// calls stopTyping and is then sent as the user's email or phone.
				if (MessageFormatter.isValidEmail(input)) {
					ChatController.getInstance().stopTyping();
					ChatController.getInstance().setUserEmail(input, null);
				}
				break;
			case ASK_PHONE:
				if (MessageFormatter.isValidPhone(input)) {
					ChatController.getInstance().stopTyping();
					ChatController.getInstance().setUserPhone(input);
				}
				break;
		}
	}

	@Override
	public void bind(Picker picker, long id) {
		Context context = itemView.getContext();
		ask = picker;
		askId = id;
		List<Picker.Choice> choices = picker.getChoices();
		pickState = new MessagePickerAdapter(choices, this);
		pickerList.setAdapter(pickState);

		// Setting the stored excerpt fires the TextWatcher, but its equality check stops the
		// unchanged picker from being sent back.
		inputEditText.setText(picker.getExcerpt());

		// A recycled holder may still show another ask's input field, so the choice list is shown
		// first.
		state = AskState.PICK;
		contentLayout.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);

		// A single choice is opened directly, skipping the list. Otherwise the first selected
		// choice is restored, and with none selected the list is shown.
		if (choices.size() == 1) {
			onChoiceSelected(context, choices.get(0));
		} else {
			for (Picker.Choice choice : choices) {
				if (choice.isSelected()) {
					onChoiceSelected(context, choice);
					break;
				}
			}
		}
	}

	@Override
	public void onChoiceSelected(Context context, Picker.Choice choice) {
		// The selection is stored in the picker, which is what bind later restores when this item
		// is bound again.
		ask.selectChoice(choice);
		ChatController.getInstance().updatePicker(askId, ask, false);

		// Matching compares label text with each ChannelType label; a label matching neither
		// leaves state as it was, so from PICK the field opens with no label or hint.
		if (ChannelType.EMAIL.getLabel().equals(choice.getLabel())) {
			state = AskState.ASK_EMAIL;
		} else if (ChannelType.PHONE.getLabel().equals(choice.getLabel())) {
			state = AskState.ASK_PHONE;
		}

		showInputField();
	}

	private void setupListeners() {
		backButton.setOnClickListener(this::onBackClicked);
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String oldExcerpt = ask.getExcerpt();
				String newExcerpt = s.toString();
				// Skipping unchanged text avoids resending the picker when a setText call restores
				// the same excerpt, as bind does.
				if (!newExcerpt.equals(oldExcerpt)) {
					ask.setExcerpt(newExcerpt);
					ChatController.getInstance().updatePicker(askId, ask, false);
				}
			}
		});
		inputEditText.setOnEditorActionListener(this::onEditorAction);
		sendButton.setOnClickListener(this::onSubmitClicked);
	}

	private void onBackClicked(View view) {
		resetToPick();
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the IME send action is consumed; other actions return false so their default
		// handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			submitInput();
			return true;
		}
		return false;
	}

	private void onSubmitClicked(View view) {
		submitInput();
	}

	public void onChannelSelected(ChannelType channel) {
		ask.selectChannelType(channel);
		ChatController.getInstance().updatePicker(askId, ask, false);

		AskState oldState = state;
		switch (channel) {
			case EMAIL:
				state = AskState.ASK_EMAIL;
				break;
			case PHONE:
				state = AskState.ASK_PHONE;
				break;
		}
		// Text is cleared only when the channel changes, so picking the same channel again keeps
		// what was typed; for example EMAIL to PHONE clears it, but EMAIL to EMAIL does not.
		if (oldState != state) {
			inputEditText.setText("");
		}
		showInputField();
	}

	private void onFocusChanged(View view, boolean hasFocus) {
		if (hasFocus) {
			// The listener removes itself, so the keyboard is opened on the first focus gain after
			// the request and not each time the field regains focus.
			inputEditText.setOnFocusChangeListener(null);
			KeyboardUtils.showKeyboard(inputEditText);
		}
	}

	@Override
	public void onUnbind() {
		// A focused field gets the keyboard at once; otherwise focus is requested and
		// onFocusChanged opens the keyboard when focus arrives.
		if (inputEditText.isFocused()) {
			KeyboardUtils.showKeyboard(inputEditText);
		} else {
			inputEditText.setOnFocusChangeListener(this::onFocusChanged);
			inputEditText.requestFocus();
		}
	}
}
