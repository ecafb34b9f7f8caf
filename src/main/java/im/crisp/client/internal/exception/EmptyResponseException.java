package im.crisp.client.internal.exception;

/**
 * The settings service answered without settings.
 */
public final class EmptyResponseException extends Exception {

    public EmptyResponseException(String message) {
        super(message);
    }
}
