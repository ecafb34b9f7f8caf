package im.crisp.client.internal.util;

/**
 * Display state of the open chatbox (panels shown over the conversation), dropped when the
 * chatbox closes so it reopens on the plain conversation.
 */
public final class ChatboxHelper {

    private static boolean smileysVisible;
    private static boolean mediaPickerVisible;
    private static boolean feedbackVisible;

    private ChatboxHelper() {}

    public static boolean isSmileysVisible() {
        return smileysVisible;
    }

    public static void setSmileysVisible(boolean visible) {
        smileysVisible = visible;
    }

    public static boolean isMediaPickerVisible() {
        return mediaPickerVisible;
    }

    public static void setMediaPickerVisible(boolean visible) {
        mediaPickerVisible = visible;
    }

    public static boolean isFeedbackVisible() {
        return feedbackVisible;
    }

    public static void setFeedbackVisible(boolean visible) {
        feedbackVisible = visible;
    }

    public static void resetChatbox() {
        smileysVisible = false;
        mediaPickerVisible = false;
        feedbackVisible = false;
    }
}
