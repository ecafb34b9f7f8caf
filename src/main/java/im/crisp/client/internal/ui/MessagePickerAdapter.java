package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.util.BrowserUtils;

import java.util.Collections;
import java.util.List;

/**
 * A {@link RecyclerView.Adapter} that displays choices within a {@link PickerViewHolder}.
 */
public class MessagePickerAdapter extends RecyclerView.Adapter<PickerButtonViewHolder> implements PickerButtonViewHolder.OnChoiceSelectedListener {

    /** Indicates which attribute is backing the content of the picker */
    public enum MessageSource {
        /** Picker message's choices list */
        PICKER_MESSAGE,
        /** List of all system messages */
        SYSTEM_MESSAGE,
    }

    /** Determines where we should get content data from */
    @NonNull
    private final MessageSource source;
    /**
     * The picker that provides the choices to be displayed.
     * <p>
     *     Is {@code null} if {@link MessagePickerAdapter#source} is {@link MessageSource#SYSTEM_MESSAGE}.
     * </p>
     */
    @Nullable
    private Picker picker;
    /** Whether the visitor responded to the picker */
    private boolean answered;
    /**
     * Choices to display when {@link MessagePickerAdapter#source} is {@link MessageSource#SYSTEM_MESSAGE}.
     * <p>
     *     Empty if {@link MessagePickerAdapter#source} is {@link MessageSource#PICKER_MESSAGE}.
     * </p>
     */
    @NonNull
    private final List<Picker.Choice> systemMessages;

    /** ID of the picker message to which this is bound */
    private final long pickerId;
    /** The {@link PickerButtonViewHolder.OnChoiceSelectedListener} to pass for view holder creation */
    @NonNull
    private final PickerButtonViewHolder.OnChoiceSelectedListener listener;

    /**
     * Instantiates an adapter for a message picker.
     *
     * @param picker The {@link Picker} to use to fetch choices.
     * @param pickerId The ID of the picker message being bound.
     */
    public MessagePickerAdapter(@NonNull final Picker picker, final long pickerId) {
        super();
        source = MessageSource.PICKER_MESSAGE;
        // Picker mode routes every button tap back to this adapter, and onChoiceSelected relies on
        // picker being non-null.
        listener = this;
        this.pickerId = pickerId;
        this.picker = picker;
        // answered is read once from the choices when the adapter is built: it is true if any
        // choice is already selected, and stays false for an empty list.
        for (final Picker.Choice choice : picker.getChoices()) {
            if (choice.isSelected()) {
                answered = true;
                break;
            }
        }
        // This list is never read in picker mode, because getItemCount and onBindViewHolder switch
        // on source.
        systemMessages = Collections.emptyList();
    }

    /**
     * Instantiates an adapter for a system message.
     *
     * @param systemMessages The list of system messages to display.
     * @param listener The listener to use to notify actions.
     */
    public MessagePickerAdapter(
        @NonNull final List<Picker.Choice> systemMessages,
        @NonNull final PickerButtonViewHolder.OnChoiceSelectedListener listener
    ) {
        super();
        source = MessageSource.SYSTEM_MESSAGE;
        // View holders get the caller's listener, so this adapter's onChoiceSelected, which
        // dereferences picker, is not reached through them.
        this.listener = listener;
        this.systemMessages = systemMessages;
        // -1 means no picker message is bound, and answered stays false so every row stays
        // selectable.
        pickerId = -1L;
        picker = null;
        answered = false;
    }

    /** Refreshes the displayed choices when the source is system messages */
    public final void refreshSystemMessages() {
        // The system-message list is held by reference, so callers change it and then call this to
        // redraw. In picker mode this does nothing.
        if (source == MessageSource.SYSTEM_MESSAGE) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        switch (source) {
            case PICKER_MESSAGE:
                return picker.getChoices().size();
            case SYSTEM_MESSAGE:
                return systemMessages.size();
            default:
                return 0;
        }
    }

    //region Implementation of PickerButtonViewHolder.OnChoiceSelectedListener
    @Override
    public void onChoiceSelected(@NonNull final Context context, @NonNull final Picker.Choice choice) {
        // Update style regardless of action
        if (!picker.isChoiceSelected(choice)) {
            // Only a choice not yet selected changes state. Rebinding every row with answered set
            // disables the other choices, and updatePicker stores the new selection under
            // pickerId.
            picker.selectChoice(choice);
            answered = true;
            notifyDataSetChanged();
            ChatController.getInstance().updatePicker(pickerId, picker);
        }
        // Handle action
        final Picker.Choice.ChoiceAction action = choice.getAction();
        // The action runs on every tap, including a repeat tap on the already selected choice.
        if (action != null && action.getType() != null) {
            final String target = action.getTarget();
            switch (action.getType()) {
                case LINK:
                    BrowserUtils.openUrl(context, target);
                    break;
                case FRAME:
                    ChatController.getInstance().openFrame(picker.getText(), target);
                    break;
                default:
                    // No more to handle
                    break;
            }
        }
    }
    //endregion

    //region Implementation of RecyclerView.Adapter
    @NonNull
    @Override
    public PickerButtonViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View messageView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.crisp_sdk_row_message_content_picker, parent, false);
        return new PickerButtonViewHolder(messageView, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull final PickerButtonViewHolder holder, final int position) {
        switch (source) {
            case PICKER_MESSAGE:
                // answered is shared by all rows, so once one choice is picked every row binds in
                // answered mode.
                holder.bind(picker.getChoices().get(position), answered);
                break;
            case SYSTEM_MESSAGE:
                holder.bind(systemMessages.get(position), answered);
                break;
        }
    }
    //endregion
}
