/*
 * Models a picker message: a question with a list of choices, each with a value, label, optional
 * icon, selection state and optional frame or link action. Gson maps the annotated fields, and
 * toContent and fromExternal convert to and from the public PickerContent type; an action whose
 * type cannot be mapped becomes null. Static factories build the contact, notification, game,
 * rating and department pickers from settings, string resources or fixed values. Selection lives
 * on each Choice and is changed only through selectChoice and selectChannelType, which isValid
 * then reads for required pickers.
 */
package im.crisp.client.internal.picker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.store.AppComponents;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.chat.ChatState.ChatStatus;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.data.chat.ChatState.GameAction;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.z.ThemeHelper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Represents inlined picker with selectable choices.
 */
public final class Picker extends MessageContent {

    /**
     * ID of the field.
     */
    @SerializedName("id")
    private String pickerId;

    /**
     * Question asked to the user.
     */
    @SerializedName("text")
    private String text;

    /**
     * Short excerpt of the picker.
     */
    @SerializedName("excerpt")
    private transient String excerpt;

    /**
     * List of selectable choices.
     */
    @SerializedName("choices")
    private List<Choice> choices;

    /**
     * Whether a choice must be selected.
     */
    @SerializedName("required")
    private boolean required;

    /**
     * Icon strings for the contact-channel choices; Choice.getIcon reports an empty or null icon
     * as no icon.
     */
    private static final String EMAIL_ICON = "\uD83D\uDCE8";
    private static final String PHONE_ICON = "\u260E\uFE0F";
    /**
     * Question shown on the contact picker; it is fixed English text, not a string resource.
     */
    private static final String CONTACT_PROMPT = "Just in case you leave or we reply later:\n" +
            "how do you want us to get back to you?";
    /**
     * Values carried by the two notification picker choices.
     */
    public static final String OK_VALUE = "ok";
    public static final String NO_THANKS_VALUE = "nothanks";
    private static final String STAR_ICON = "\u2B50";
    private static final String GAME_ICON = "\uD83D\uDD79";

    /**
     * A null id is replaced by "field_" plus a random UUID, so each created picker gets its own
     * id, while ids from external content are kept.
     */
    private Picker(String pickerId, String text, List<Choice> choices, boolean required) {
        this.pickerId = pickerId == null
                ? "field_" + UUID.randomUUID()
                : pickerId;
        this.text = text;
        this.choices = choices;
        this.required = required;
    }

    /**
     * Create contact Picker.
     *
     * @return New contact {@link Picker} object
     */
    public static Picker createContactPicker(ChatStatus status) {
        // Returns null when settings have not arrived yet or the contact picker is disabled.
        SettingsEvent settingsEvent = AppComponents.getInstance().getSettingsEvent();
        if (settingsEvent != null
                && settingsEvent.settings.isContactPickerEnabled()) {
            AbstractCollection<ChannelType> channels = settingsEvent.settings.getContactChannels();
            List<Choice> choices = new ArrayList<>(channels.size());
            for (ChannelType channel : channels) {
                // Only EMAIL and PHONE channels become choices; other channel types are skipped. A
                // choice starts selected when the chat status names its channel, so status EMAIL
                // preselects the email choice.
                switch (channel) {
                    case EMAIL:
                        choices.add(new Choice(channel.getValue(), channel.getLabel(), EMAIL_ICON, status == ChatStatus.EMAIL));
                        break;
                    case PHONE:
                        choices.add(new Choice(channel.getValue(), channel.getLabel(), PHONE_ICON, status == ChatStatus.PHONE));
                        break;
                }
            }
            // Goes through the id-less constructor, so an id is generated; required follows the
            // settings.
            return new Picker(CONTACT_PROMPT, choices, settingsEvent.settings.isContactPickerRequired());
        } else {
            return null;
        }
    }

    /**
     * Create notification Picker.
     *
     * @return New notification {@link Picker} object
     */
    public static Picker createNotificationPicker(Context context) {
        // The text is the main notification message and the question, separated by a newline.
        StringBuilder text = new StringBuilder(context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main)).append("\n").append(context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask));
        // Neither choice has an icon or starts selected, and the picker is never required.
        List<Choice> choices = Arrays.asList(
                new Choice(OK_VALUE, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok), null, false),
                new Choice(NO_THANKS_VALUE, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks), null, false)
        );
        return new Picker(text.toString(), choices, false);
    }

    /**
     * Create game Picker.
     *
     * @return New game {@link Picker} object
     */
    public static Picker createGamePicker(Context context) {
        // Choice values are the pick values of GameAction.POSSIBLE and ALREADY_PLAYED_OR_DECLINED;
        // only the play choice has an icon.
        StringBuilder text = new StringBuilder(ThemeHelper.StringResources.getGameMainText(context)).append("\n").append(ThemeHelper.StringResources.getGameAskText(context));
        List<Choice> choices = Arrays.asList(
                new Choice(GameAction.getPickValue(GameAction.POSSIBLE), ThemeHelper.StringResources.getGamePlayLabel(context), GAME_ICON, false),
                new Choice(GameAction.getPickValue(GameAction.ALREADY_PLAYED_OR_DECLINED), ThemeHelper.StringResources.getGameDeclineLabel(context), null, false)
        );
        return new Picker(text.toString(), choices, false);
    }

    /**
     * Create rating Picker.
     *
     * @return New rating {@link Picker} object
     */
    public static Picker createRatingPicker(Context context) {
        // Same layout as the game picker, with FeedbackState pick values for rating and ignoring,
        // and a star icon on the rate choice.
        StringBuilder text = new StringBuilder(ThemeHelper.StringResources.getRatingMainText(context)).append("\n").append(ThemeHelper.StringResources.getRatingAskText(context));
        List<Choice> choices = Arrays.asList(
                new Choice(FeedbackState.getPickValue(FeedbackState.RATE), ThemeHelper.StringResources.getRatingRateLabel(context), STAR_ICON, false),
                new Choice(FeedbackState.getPickValue(FeedbackState.IGNORE), ThemeHelper.StringResources.getRatingIgnoreLabel(context), null, false)
        );
        return new Picker(text.toString(), choices, false);
    }

    /**
     * Create department Picker.
     *
     * @return New department {@link Picker} object
     */
    public static Picker createDepartmentPicker() {
        // Fixed choices with "sales" preselected; the null id passed below makes the constructor
        // generate one.
        List<Choice> choices = Arrays.asList(
                new Choice("sales", "Sales", null, true),
                new Choice("accounting", "Accounting", null, false),
                new Choice("support", "Support", null, false)
        );
        return new Picker(null,"Hi, what are you looking for?", choices, false);
    }

    /**
     * Keeps the external id, or generates one when it is null. Choices are converted one by one,
     * and a choice whose action type cannot be mapped loses its action.
     */
    public static Picker fromExternal(PickerContent content) {
        return new Picker(
                content.getId(),
                content.getText(),
                Choice.fromExternalChoices(content.getChoices()),
                content.isRequired()
        );
    }

    public String getExcerpt() {
        // An unset excerpt reads as an empty string rather than null.
        return excerpt != null ? excerpt : "";
    }

    @NonNull
    public String getText() {
        return text;
    }

    private Picker(String text, List<Choice> choices, boolean required) {
        // Passes a null id so the main constructor generates one.
        this(null, text, choices, required);
    }

    /**
     * User selects a choice.
     *
     * @param choice Selected choice
     */
    public void selectChoice(@Nullable Choice choice) {
        // Single selection by value: every choice is deselected except those equal to the given
        // one. A null argument therefore clears the selection, and all duplicates of a value are
        // selected together.
        for (Choice option : choices) option.setSelected(option.equals(choice));
    }

    /**
     * List of choices user can select.
     *
     * @return List of Choice objects
     */
    @NonNull
    public List<Choice> getChoices() {
        // Returns the live list, so changes made to it change the picker.
        return choices;
    }

    @Override
    public Content toContent() {
        // Each choice keeps its selection state and converted action in the external content; the
        // excerpt is not carried over.
        return new PickerContent.Builder(pickerId, text, Choice.toExternalChoices(choices))
                .setRequired(required)
                .build();
    }

    /**
     * One selectable option. Two choices are equal when their values match, whatever their label,
     * icon or selection.
     */
    public static final class Choice {

        /**
         * Choice label.
         */
        @SerializedName("label")
        private final String label;

        /**
         * Value of the choice.
         */
        @SerializedName("value")
        private final String value;

        /**
         * Choice is selected by user.
         */
        @SerializedName("selected")
        private boolean selected;

        /**
         * Choice optional icon.
         */
        @SerializedName("icon")
        private final String icon;

        /**
         * Optional frame or link action; null when absent or when its type could not be mapped.
         */
        @SerializedName("action")
        private final ChoiceAction action;

        public static final class ChoiceAction {
            public enum ActionType {
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK,
                ;

                /**
                 * Maps the public action type to this enum. The throw is reached only for a public
                 * constant with no case above; it is caught at once, logged as an error, and null
                 * is returned.
                 */
                public static ActionType fromExternal(PickerContent.Choice.Action.Type actionType) {
                    try {
                        switch (actionType) {
                            case FRAME:
                                return FRAME;
                            case LINK:
                                return LINK;
                        }
                        throw new EnumConstantNotPresentException(PickerContent.Choice.Action.Type.class, actionType.name());
                    } catch (EnumConstantNotPresentException ex) {
                        Crisp.log(Logger.Level.ERROR, "Crisp", "Expected one of frame or link in Action. Received " + ex.constantName() + " instead.");
                        return null;
                    }
                }

                @Nullable
                private PickerContent.Choice.Action.Type toExternal() {
                    try {
                        switch (this) {
                            case FRAME:
                                return PickerContent.Choice.Action.Type.FRAME;
                            case LINK:
                                return PickerContent.Choice.Action.Type.LINK;
                        }
                        throw new EnumConstantNotPresentException(ChatMessage.ContentType.class, this.name());
                    } catch (EnumConstantNotPresentException ex) {
                        Crisp.log(Logger.Level.ERROR, "Crisp", "Expected one of frame or link in Action. Received " + ex.constantName() + " instead.");
                        return null;
                    }
                }
            }

            @SerializedName("type")
            private ActionType type;

            @SerializedName("target")
            private String target;

            @SuppressWarnings("unused")
            public ChoiceAction() { }

            public static ChoiceAction fromExternal(PickerContent.Choice.Action action) {
                // A null action gives null, and so does one whose type maps to null, leaving the
                // choice without an action.
                if (action == null) return null;
                ChoiceAction choiceAction = new ChoiceAction();
                choiceAction.type = ActionType.fromExternal(action.getType());
                choiceAction.target = action.getTarget();
                return choiceAction.type != null ? choiceAction : null;
            }

            public ActionType getType() {
                return type;
            }

            @Nullable
            public PickerContent.Choice.Action toExternal() {
                // A type gson could not map is null, and the action is then dropped.
                final PickerContent.Choice.Action.Type type = this.type != null ? this.type.toExternal() : null;
                return type != null ? new PickerContent.Choice.Action(type, target) : null;
            }

            public String getTarget() {
                return target;
            }
        }

        /**
         * Keeps the order, values, labels, icons and selection of the external choices; the list
         * itself must not be null.
         */
        public static List<Choice> fromExternalChoices(@NonNull List<PickerContent.Choice> choices) {
            List<Choice> newChoices = new ArrayList<>(choices.size());
            for (PickerContent.Choice choice : choices)
                newChoices.add(new Choice(
                        choice.getValue(),
                        choice.getLabel(),
                        choice.getIcon(),
                        choice.isSelected(),
                        ChoiceAction.fromExternal(choice.getAction())
                ));
            return newChoices;
        }


        private static List<PickerContent.Choice> toExternalChoices(List<Choice> choices) {
            List<PickerContent.Choice> newChoices = new ArrayList<>(choices.size());
            for (Choice choice : choices) newChoices.add(choice.toExternal());
            return newChoices;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }

        private Choice(@NonNull String value, @NonNull String label, @Nullable String icon, boolean selected) {
            this(value, label, icon, selected, null);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Identity or equal values count as a match; selectChoice and isChoiceSelected rely on
            // this.
            return super.equals(obj) || (obj instanceof Choice && value.equals(((Choice) obj).getValue()));
        }

        public PickerContent.Choice toExternal() {
            // An action that maps to no external type is left out of the external choice.
            final PickerContent.Choice.Action action = this.action != null ? this.action.toExternal() : null;
            return new PickerContent.Choice.Builder(value, label)
                    .setIcon(icon)
                    .setAction(action)
                    .setSelected(selected)
                    .build();
        }

        private Choice(@NonNull String value, @NonNull String label, @Nullable String icon, boolean selected, ChoiceAction action) {
            this.label = label;
            this.selected = selected;
            this.value = value;
            this.icon = icon;
            this.action = action;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Nullable
        public String getIcon() {
            // An empty icon string is reported as no icon.
            return icon != null && !icon.isEmpty() ? icon : null;
        }

        @Nullable
        public ChoiceAction getAction() {
            return action;
        }
    }

    /**
     * Whether the given choice is one of this picker's choices and is selected.
     *
     * @param choice Choice to look up
     * @return True if a matching choice is selected
     */
    public boolean isChoiceSelected(Choice choice) {
        // Matches by value, so a different Choice object with the same value as a selected option
        // also gives true.
        for (Choice option : choices) {
            if (option.equals(choice) && option.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void selectChannelType(ChannelType channel) {
        // Selects the choices whose value equals the channel's value and deselects the rest. With
        // createContactPicker choices, passing PHONE selects only the phone choice.
        for (Choice choice : choices) choice.setSelected(choice.getValue().equals(channel.getValue()));
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    /**
     * Determine if the picker field must still be filled up for the conversation to continue.
     *
     * @return True if the field is required and no choice is selected
     */
    @Override
    public boolean isValid() {
        // For example, a required picker whose choices are all unselected, or that has no choices,
        // returns true, and selecting any one makes it false. A picker that is not required always
        // returns false.
        if (this.required) {
            for (Picker.Choice choice : this.choices) {
                if (choice.isSelected()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Merge properties of another content of the same type.
     *
     * @param content Content message object to merge from
     */
    @Override
    public void mergeFrom(MessageContent content) {
        if (content instanceof Picker) {
            // Only the excerpt is copied, including a null one; content of any other type is
            // ignored.
            this.excerpt = ((Picker) content).excerpt;
        }
    }
}
