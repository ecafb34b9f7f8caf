package im.crisp.client.external.data.message.content;

/**
 * The content of a message, as the public API shows it.
 */
public abstract class Content {
}
