/*
 * Wraps the URL of an animated image sent as message content; the URL is fixed at construction and
 * stored as given, null included.
 */
package im.crisp.client.external.data.message.content;

import java.net.URL;

/**
 * An animation (GIF) sent in the conversation.
 */
public final class AnimationContent extends Content {

    private final URL url;

    public AnimationContent(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "AnimationContent{url=" + url + "}";
    }
}
