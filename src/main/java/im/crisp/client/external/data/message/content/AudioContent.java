/*
 * Carries an audio message as a URL and a whole number of seconds, both fixed at construction.
 * Neither value is checked, so the duration may be zero or negative.
 */
package im.crisp.client.external.data.message.content;

import java.net.URL;

/**
 * An audio recording sent in the conversation, its duration in seconds.
 */
public final class AudioContent extends Content {

    private final URL url;
    private final int duration;

    public AudioContent(URL url, int duration) {
        this.url = url;
        this.duration = duration;
    }

    public URL getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "AudioContent{url=" + url + ", duration=" + duration + "}";
    }
}
