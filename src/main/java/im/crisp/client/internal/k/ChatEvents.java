/*
 * Names of the socket events exchanged with the chat service, as an enum whose constants hold the
 * name used on the wire. getValue() gives the name to set on an outgoing event, as MessageEvent
 * does with MESSAGE_SEND, and fromValue() maps an incoming name back to its constant.
 */
package im.crisp.client.internal.k;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The socket event names of the chat service.
 */
public final class ChatEvents {

    /**
     * No instances; the class only holds the enum.
     */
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
        MEDIA_ANIMATION_SEARCH("media:animation:search"),
        HELPDESK_SEARCH("helpdesk:search"),
        PUSH_REGISTER("push:register"),
        MESSAGE_READ("message:read"),
        MESSAGE_UPDATE("message:update"),
        SESSION_SET_STATE("session:set_state"),
        BUCKET_URL_UPLOAD_GENERATE("bucket:url:upload:generate"),
        // Sent by the chat service
        SESSION_JOINED("session:joined"),
        SESSION_PURGED("session:purged"),
        SESSION_ERROR("session:error"),
        MESSAGE_RECEIVED("message:received"),
        MESSAGE_UPDATED("message:updated"),
        MESSAGE_ACKNOWLEDGE("message:acknowledge"),
        MESSAGE_COMPOSE("message:compose"),
        MESSAGE_HISTORY("message:history"),
        BUCKET_URL_UPLOAD_GENERATED("bucket:url:upload:generated"),
        MESSAGE_READ_RECEIVED("message:read:received"),
        MEDIA_ANIMATION_LISTED("media:animation:listed"),
        HELPDESK_SEARCHED("helpdesk:searched");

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
            // Linear search over all constants with an exact, case-sensitive match; a null or
            // unknown name gives null, so callers must handle names with no constant here.
            for (ChatEvent event : values()) {
                if (event.value.equals(value)) return event;
            }
            return null;
        }
    }
}
