package im.crisp.client.internal.fragments;

import im.crisp.client.internal.data.ChatMessage;

/**
 * Runnable that holds a ChatMessageListener and a ChatMessage. run() passes both to one of eight
 * static ChatMessageListener methods.
 */
public final class ChatMessageListener$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final ChatMessageListener f$0;
    public final ChatMessage f$1;

    /**
     * i picks the target method and cannot change after construction.
     */
    public ChatMessageListener$$ExternalSyntheticLambda0(ChatMessageListener chatMessageListener, ChatMessage chatMessage, int i) {
        this.$r8$classId = i;
        this.f$0 = chatMessageListener;
        this.f$1 = chatMessage;
    }

    @Override
    public final void run() {
        // Ids 0 to 6 each have their own case. Any other value, including a negative one, runs the
        // default target.
        switch (this.$r8$classId) {
            case 0:
                ChatMessageListener.$r8$lambda$gJYOtWeWTKAZQ4MMIsCTP1ubtbU(this.f$0, this.f$1);
                return;
            case 1:
                ChatMessageListener.$r8$lambda$aUkm5MZqYZi8oBTon1RRhxpBQY0(this.f$0, this.f$1);
                return;
            case 2:
                ChatMessageListener.$r8$lambda$ZS8FY26CAp7yGGuUOBNqxIZyVR8(this.f$0, this.f$1);
                return;
            case 3:
                ChatMessageListener.$r8$lambda$tWb_skYp0FpQzUrhNQIhDxI3byE(this.f$0, this.f$1);
                return;
            case 4:
                ChatMessageListener.$r8$lambda$OCMI2zx5PMxucOaS5pIfgD0uVM0(this.f$0, this.f$1);
                return;
            case 5:
                ChatMessageListener.$r8$lambda$hzZ_9sBa01aG0HjOBzlm7PIJtVQ(this.f$0, this.f$1);
                return;
            case 6:
                ChatMessageListener.$r8$lambda$WcjrHb_ZqyRzgRnkqW_I6dKpTRM(this.f$0, this.f$1);
                return;
            default:
                ChatMessageListener.$r8$lambda$d11s8KjtWPfPTtQQr5jLN8gQcyY(this.f$0, this.f$1);
                return;
        }
    }
}
