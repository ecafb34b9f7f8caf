/*
 * Shows the request to rate the conversation as a pick message. Its main and ask texts come from
 * the theme's string resources. Picking a choice starts or ignores the rating through the
 * ChatController singleton, and the system messages are then refreshed.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.View;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.picker.Picker;

final class RatingViewHolder extends PickViewHolder {
    public RatingViewHolder(View view) {
        super(view);
        bindStatusTexts(view.getContext());
    }

    @Override
    public void bindStatusTexts(Context context) {
        super.bindStatusTexts(context);
        renderMarkdown(this.card, this.textColor, this.textColor, this.textMain, ThemeHelper.StringResources.getRatingMainText(context));
        renderMarkdown(this.card, this.textColor, this.textColor, this.textAsk, ThemeHelper.StringResources.getRatingAskText(context));
    }

    @Override
    public void onChoiceSelected(Context context, Picker.Choice choice) {
        String value = choice.getValue();
        // A choice is matched by comparing its value with the pick value of RATE or IGNORE. Any
        // other value only triggers the refresh.
        if (FeedbackState.getPickValue(FeedbackState.RATE).equals(value)) {
            ChatController.getInstance().startRating();
        } else if (FeedbackState.getPickValue(FeedbackState.IGNORE).equals(value)) {
            ChatController.getInstance().ignoreRating();
        }
        this.pickState.refreshSystemMessages();
    }

    @Override
    public void bind(Picker picker, long messageId) {
        // A new MessagePickerAdapter is built on each bind from the picker's choices. messageId is
        // not used here.
        this.pickState = new MessagePickerAdapter(picker.getChoices(), this);
        this.pickerList.setAdapter(this.pickState);
    }
}
