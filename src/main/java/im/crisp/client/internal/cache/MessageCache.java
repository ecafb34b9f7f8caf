package im.crisp.client.internal.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the current session by fingerprint, in the order they arrived. A
 * {@code message:updated} is typed from the cached original (MessageUpdateAdapter).
 */
public final class MessageCache {

    private static final MessageCache INSTANCE = new MessageCache();

    private final Map<Long, ChatMessage> messages = new LinkedHashMap<>();

    public static MessageCache getInstance() {
        return INSTANCE;
    }

    public synchronized void putMessage(@NonNull ChatMessage message) {
        messages.put(message.getId(), message);
    }

    @Nullable
    public synchronized ChatMessage getMessage(long fingerprint) {
        return messages.get(fingerprint);
    }

    @NonNull
    public synchronized List<ChatMessage> getMessages() {
        return new ArrayList<>(messages.values());
    }

    public synchronized void clear() {
        messages.clear();
    }
}
