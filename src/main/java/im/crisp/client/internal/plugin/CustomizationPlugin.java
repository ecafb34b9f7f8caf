/*
 * Gson reads the customization entry of a website's plugins into this class. It exposes the plugin
 * id and the text nested under "settings".
 */
package im.crisp.client.internal.plugin;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The customization plugin of a website's settings.
 */
public final class CustomizationPlugin {

    @SerializedName("plugin_id")
    private String pluginId;
    @SerializedName("settings")
    private Settings settings;

    @Nullable
    public String getPluginId() {
        return pluginId;
    }

    @Nullable
    public String getCustomText() {
        // Null when the "settings" object is absent or carries no text.
        return settings != null ? settings.text : null;
    }

    private static final class Settings {
        @SerializedName("text")
        private String text;
    }
}
