/*
 * Gson serializer and deserializer for SessionInfo. Reading fills a default in for each absent
 * key, so a partial object from the service still yields a full SessionInfo. The identity,
 * feedback and game values are decoded and encoded through the context, so the adapters registered
 * for those types apply. Writing always emits identity, feedback and both flags, and emits game
 * only when it is set.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.SessionInfo;
import im.crisp.client.internal.data.chat.ChatState.ChatStatus;
import im.crisp.client.internal.data.chat.ChatState.FeedbackState;
import im.crisp.client.internal.data.chat.ChatState.GameAction;

import java.lang.reflect.Type;

/**
 * Maps the session info object {identity, feedback, game, window_disclaimer, new_messages}. A
 * missing identity means none is required, a missing feedback is the default step, and a missing
 * or null game means no game invite.
 */
public final class SessionInfoAdapter implements JsonSerializer<SessionInfo>, JsonDeserializer<SessionInfo> {

    private static final String IDENTITY = "identity";
    private static final String FEEDBACK = "feedback";
    private static final String GAME = "game";
    private static final String WINDOW_DISCLAIMER = "window_disclaimer";
    private static final String NEW_MESSAGES = "new_messages";

    @Override
    public SessionInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // The fallback is used only when the key is absent; a present key is always decoded
        // through the context.
        ChatStatus identity = object.has(IDENTITY)
                ? context.deserialize(object.get(IDENTITY), ChatStatus.class)
                : ChatStatus.PROVIDED_OR_NOT_REQUIRED;
        FeedbackState feedback = object.has(FEEDBACK)
                ? context.deserialize(object.get(FEEDBACK), FeedbackState.class)
                : FeedbackState.DEFAULT;
        GameAction game = object.has(GAME) ? context.deserialize(object.get(GAME), GameAction.class) : null;
        // An absent flag reads as false; for example {"window_disclaimer": true} gives
        // windowDisclaimer true and newMessages false.
        boolean windowDisclaimer = object.has(WINDOW_DISCLAIMER) && object.get(WINDOW_DISCLAIMER).getAsBoolean();
        boolean newMessages = object.has(NEW_MESSAGES) && object.get(NEW_MESSAGES).getAsBoolean();
        return new SessionInfo(identity, feedback, game, windowDisclaimer, newMessages);
    }

    @Override
    public JsonElement serialize(SessionInfo info, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.add(IDENTITY, context.serialize(info.getIdentity(), ChatStatus.class));
        object.add(FEEDBACK, context.serialize(info.getFeedback(), FeedbackState.class));
        // A null game is left out, and reading an object without the key gives null again.
        if (info.getGame() != null) object.add(GAME, context.serialize(info.getGame(), GameAction.class));
        object.addProperty(WINDOW_DISCLAIMER, info.hasWindowDisclaimer());
        object.addProperty(NEW_MESSAGES, info.hasNewMessages());
        return object;
    }
}
