/*
 * Post-processes a SettingsEvent after Gson's default field reading. It substitutes
 * WebsiteSettings.DEFAULT for missing or empty settings and separately parses the customization
 * plugin out of the "plugins" object. Writing is left unchanged.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.plugin.CustomizationPlugin;
import im.crisp.client.internal.plugin.PluginType;

public final class SettingsEventAdapter extends TypeAdapterFactoryBase<SettingsEvent> {

    public SettingsEventAdapter() {
        super(SettingsEvent.class);
    }

    @Override
    public void beforeWrite(SettingsEvent instance, JsonElement out) {}

    @Override
    public void afterRead(JsonElement jsonElement, SettingsEvent settingsEvent) {
        // Non-object input leaves the event exactly as the default reader produced it.
        JsonObject settingsObject =
                jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null;
        if (settingsObject != null) {
            JsonElement settingsElement = settingsObject.get("settings");
            // For example, "settings": {} or "settings": null both become DEFAULT. An object with
            // at least one key keeps whatever the default reader parsed.
            if (settingsElement == null
                    || settingsElement.isJsonNull()
                    || (settingsElement.isJsonObject()
                            && settingsElement
                                            .getAsJsonObject()
                                            .asMap()
                                            .size()
                                    == 0)) {
                // Missing or empty settings fall back to the default settings.
                settingsEvent.settings = WebsiteSettings.DEFAULT;
            }

            // An absent or non-object "plugins" value leaves the customization plugin untouched.
            JsonElement pluginsElement = settingsObject.get("plugins");
            if (pluginsElement != null && pluginsElement.isJsonObject()) {
                JsonObject pluginsObject = (JsonObject) pluginsElement;
                JsonElement customizationElement =
                        pluginsObject.get(PluginType.CUSTOMIZATION.getValue());
                if (customizationElement != null
                        && customizationElement instanceof JsonObject) {
                    // The plugin is parsed with the shared Gson from GsonProvider. A failure is
                    // logged and swallowed, so the rest of the settings event still loads without
                    // the plugin.
                    try {
                        settingsEvent.setCustomizationPlugin(
                                GsonProvider.getGson()
                                        .fromJson(
                                                customizationElement,
                                                CustomizationPlugin.class));
                    } catch (JsonParseException e) {
                        Crisp.log(
                                Logger.Level.ERROR,
                                "Crisp",
                                "Settings - Failed to load customization plugin.(cause: "
                                        + e.getLocalizedMessage()
                                        + "). Ignoring...");
                    }
                }
            }
        }
    }
}
