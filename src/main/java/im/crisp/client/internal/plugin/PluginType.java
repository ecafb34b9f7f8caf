package im.crisp.client.internal.plugin;

import androidx.annotation.NonNull;

/**
 * Plugins a website may have; the value is the key in the settings' {@code plugins} object.
 */
public enum PluginType {
    CUSTOMIZATION("urn:crisp.im:customization:0"),
    DEBRANDING("urn:crisp.im:debranding:0");

    private final String value;

    PluginType(String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }
}
