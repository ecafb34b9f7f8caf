package im.crisp.client.internal.exception;

/**
 * A request to the chat service failed in transport.
 */
public final class NetworkException extends Exception {

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
