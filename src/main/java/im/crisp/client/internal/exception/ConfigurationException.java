package im.crisp.client.internal.exception;

/**
 * Thrown when the SDK is used before Crisp.configure gave it a website.
 */
public final class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
