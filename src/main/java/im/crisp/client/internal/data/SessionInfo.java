package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import im.crisp.client.internal.data.chat.ChatState.ChatStatus;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.data.chat.ChatState.GameAction;

/**
 * What the chat service says about the session when it is joined (read by SessionInfoAdapter):
 * the identity asked for, the feedback step, the game invite and two display flags.
 */
public final class SessionInfo {

    private final ChatStatus identity;
    private final FeedbackState feedback;
    private final GameAction game;
    private final boolean windowDisclaimer;
    private final boolean newMessages;

    public SessionInfo(ChatStatus identity, FeedbackState feedback, @Nullable GameAction game,
                       boolean windowDisclaimer, boolean newMessages) {
        this.identity = identity;
        this.feedback = feedback;
        this.game = game;
        this.windowDisclaimer = windowDisclaimer;
        this.newMessages = newMessages;
    }

    public ChatStatus getIdentity() {
        return identity;
    }

    public FeedbackState getFeedback() {
        return feedback;
    }

    @Nullable
    public GameAction getGame() {
        return game;
    }

    public boolean hasWindowDisclaimer() {
        return windowDisclaimer;
    }

    public boolean hasNewMessages() {
        return newMessages;
    }
}
