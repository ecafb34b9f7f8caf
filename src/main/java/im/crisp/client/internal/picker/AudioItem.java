/*
 * Audio message payload holding a recording URL and a duration, turned into the public
 * AudioContent by toContent. isValid checks only the URL, so a zero or negative duration still
 * passes.
 */
package im.crisp.client.internal.picker;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.URL;

/**
 * An audio message: where the recording is and its duration in seconds.
 */
public final class AudioItem extends MessageContent {

    @SerializedName("url")
    private final URL url;
    @SerializedName("duration")
    private final int duration;

    public AudioItem(URL url, int duration) {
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
    public Content toContent() {
        return new AudioContent(url, duration);
    }

    @Override
    public boolean isValid() {
        return url != null;
    }
}
