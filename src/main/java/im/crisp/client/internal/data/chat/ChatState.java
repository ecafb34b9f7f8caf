package im.crisp.client.internal.data.chat;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * The states of a chat session that the chat service reports in the session info: the identity
 * the visitor is asked for, the feedback (rating) step and the game invite.
 */
public final class ChatState {

    private ChatState() {}

    /**
     * Wire values: false, "default", "email", "phone" (IdentityAdapter).
     */
    public enum ChatStatus {
        PROVIDED_OR_NOT_REQUIRED,
        UNDECIDED,
        EMAIL,
        PHONE
    }

    /**
     * Wire values: "default", "rate", false, "submitted" (FeedbackAdapter).
     */
    public enum FeedbackState {
        DEFAULT,
        RATE,
        IGNORE,
        SUBMITTED;

        /**
         * The value of the picker choice that selects this state.
         */
        @NonNull
        public static String getPickValue(@NonNull FeedbackState state) {
            return state.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Wire values: "default", false or null (GameAdapter).
     */
    public enum GameAction {
        POSSIBLE,
        ALREADY_PLAYED_OR_DECLINED;

        /**
         * The value of the picker choice that selects this action.
         */
        @NonNull
        public static String getPickValue(@NonNull GameAction action) {
            return action.name().toLowerCase(Locale.ROOT);
        }
    }
}
