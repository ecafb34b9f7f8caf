package im.crisp.client.internal.exception;

/**
 * The settings prelude gave no chat socket.
 */
public final class SocketDisabledException extends Exception {

    public SocketDisabledException(String message) {
        super(message);
    }
}
