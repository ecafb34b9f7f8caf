package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.picker.GifItem;

/**
 * Passes what the visitor picks in the chat's lists to the chat.
 */
public final class EventDispatcher {

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private EventDispatcher() {}

    @NonNull
    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void onGifSelected(@NonNull GifItem gif) {
        ChatController.getInstance().selectGif(gif);
    }
}
