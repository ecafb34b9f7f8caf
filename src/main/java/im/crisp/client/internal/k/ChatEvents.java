package im.crisp.client.internal.k;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The socket event names of the chat service.
 */
public final class ChatEvents {

    private ChatEvents() {}

    public enum ChatEvent {
        // Sent by the SDK
        SESSION_JOIN("session:join"),
        SESSION_SET_USER("session:set_user"),
        SESSION_SET_DATA("session:set_data"),
        SESSION_SET_SEGMENTS("session:set_segments"),
        SESSION_PUSH_EVENTS("session:push_events"),
        SESSION_PURGE("session:purge"),
        MESSAGE_SEND("message:send"),
        BOT_SCENARIO_RUN("bot:scenario:run"),
        PUSH_REGISTER("push:register"),
        // Sent by the chat service
        SESSION_JOINED("session:joined"),
        SESSION_PURGED("session:purged"),
        SESSION_ERROR("session:error"),
        MESSAGE_RECEIVED("message:received"),
        MESSAGE_UPDATED("message:updated"),
        MESSAGE_ACKNOWLEDGE("message:acknowledge");

        private final String value;

        ChatEvent(String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @Nullable
        public static ChatEvent fromValue(String value) {
            for (ChatEvent event : values()) {
                if (event.value.equals(value)) return event;
            }
            return null;
        }
    }
}
