/*
 * Describes a file message by name, type and URL, all fixed at construction and unchecked. When
 * the app sends one, the chat engine passes these three values, in the same order, to an
 * attachment.
 */
package im.crisp.client.external.data.message.content;

import java.net.URL;

/**
 * A file sent in the conversation.
 */
public final class FileContent extends Content {

    private final String name;
    private final String type;
    private final URL url;

    public FileContent(String name, String type, URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "FileContent{name=" + name + ", type=" + type + ", url=" + url + "}";
    }
}
