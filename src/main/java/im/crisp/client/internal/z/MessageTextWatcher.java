package im.crisp.client.internal.z;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

/**
 * Enables the send button while the composer holds non-blank text and sending is allowed.
 */
public final class MessageTextWatcher implements TextWatcher {

    private final MaterialButton sendButton;
    private boolean sendEnabled;
    private boolean hasText;

    public MessageTextWatcher(@NonNull MaterialButton sendButton, boolean sendEnabled) {
        this.sendButton = sendButton;
        this.sendEnabled = sendEnabled;
        update();
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
        update();
    }

    /**
     * @return true while sending is allowed and the composer holds text.
     */
    public boolean canSend() {
        return sendEnabled && hasText;
    }

    private void update() {
        sendButton.setEnabled(canSend());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        hasText = s.toString().trim().length() > 0;
        update();
    }
}
