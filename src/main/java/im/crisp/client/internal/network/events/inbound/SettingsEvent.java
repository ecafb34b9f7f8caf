/*
 * Carries a website's chat configuration parsed from JSON, plus values attached afterwards through
 * setters. The body fields are mapped by their SerializedName keys. prepare then fills defaults
 * for settings and links and computes the helpdesk flag, so it must run before isHelpdeskEnabled
 * or those two public fields are relied on. The nested Links, Link and Channels types expose the
 * status page and the contact address per channel.
 */
package im.crisp.client.internal.network.events.inbound;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.plugin.CustomizationPlugin;
import im.crisp.client.internal.plugin.PluginType;
import im.crisp.client.internal.util.BrowserUtils;

import java.net.URL;
import java.util.Map;

/**
 * The settings of a website, loaded by SettingsRest (read by SettingsEventAdapter).
 */
public final class SettingsEvent {

    @SerializedName("website")
    private String website;
    @SerializedName("locale")
    private String locale;
    @SerializedName("helpdesk_url")
    private String helpdeskUrl;
    @SerializedName("locked")
    private boolean locked;
    @SerializedName("disabled")
    private boolean disabled;
    /**
     * When the key is absent and the instance comes from its no-argument constructor, messaging
     * stays true rather than false.
     */
    @SerializedName("messaging")
    private boolean messaging = true;
    @SerializedName("channels")
    public Channels channels;
    @SerializedName("settings")
    public WebsiteSettings settings;
    @SerializedName("plugins")
    private Map<String, Object> plugins;
    @SerializedName("links")
    public Links links;

    /**
     * Gson skips transient fields by default, so these four are set through their setters, or by
     * prepare for helpdeskEnabled, and are not read from the body that way.
     */
    @SerializedName("website_id")
    private transient String websiteId;
    @SerializedName("socket_url")
    private transient URL socketUrl;
    private transient CustomizationPlugin customizationPlugin;
    private transient boolean helpdeskEnabled;

    public void setWebsiteId(String websiteId) {
        this.websiteId = websiteId;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public void setSocketUrl(URL socketUrl) {
        this.socketUrl = socketUrl;
    }

    public URL getSocketUrl() {
        return socketUrl;
    }

    public void setCustomizationPlugin(CustomizationPlugin customizationPlugin) {
        this.customizationPlugin = customizationPlugin;
    }

    @Nullable
    public CustomizationPlugin getCustomizationPlugin() {
        return customizationPlugin;
    }

    /**
     * Derives what the body does not say directly: default options when none came, and whether
     * the helpdesk can be opened (a helpdesk URL and the options' helpdesk link).
     */
    public void prepare() {
        if (settings == null) settings = WebsiteSettings.DEFAULT;
        if (links == null) links = new Links();
        // This line reads settings, so the default on the first line of prepare must come first.
        // Example: a helpdesk URL of "" gives false whatever the options say. prepare does not
        // default channels, so that field stays null when the body has none.
        helpdeskEnabled = helpdeskUrl != null && !helpdeskUrl.isEmpty() && settings.isHelpdeskLinkEnabled();
    }

    public boolean isHelpdeskEnabled() {
        return helpdeskEnabled;
    }

    @Nullable
    public String getHelpdeskUrl() {
        return helpdeskUrl;
    }

    @Nullable
    public String getWebsite() {
        return website;
    }

    @Nullable
    public String getLocale() {
        return locale;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isMessagingEnabled() {
        return messaging;
    }

    public boolean hasPlugin(@NonNull PluginType type) {
        // Only the key is checked: a plugin entry whose value is null still counts as present.
        return plugins != null && plugins.containsKey(type.getValue());
    }

    /**
     * Contact addresses of the website per channel.
     */
    /**
     * Pages of the website the chat links to.
     */
    public static final class Links {
        @SerializedName("status")
        private String status;

        @NonNull
        public Link getStatusLink() {
            // A new Link is built on each call, with a null url when the body had no status page.
            return new Link(status);
        }
    }

    public static final class Link {
        @Nullable
        private final String url;

        Link(@Nullable String url) {
            this.url = url;
        }

        @Nullable
        public String getUrl() {
            return url;
        }

        /**
         * Opens the page in the browser; nothing happens without a url.
         */
        public void open(@NonNull Context context) {
            BrowserUtils.openUrl(context, url);
        }
    }

    public static final class Channels {
        @SerializedName("email")
        private String email;
        @SerializedName("phone")
        private String phone;
        @SerializedName("messenger")
        private String messenger;
        @SerializedName("telegram")
        private String telegram;
        @SerializedName("whatsapp")
        private String whatsapp;
        @SerializedName("line")
        private String line;

        @Nullable
        public String getChannel(@NonNull ChannelType type) {
            // Any type not listed here, LINE included, falls through to the line address.
            switch (type) {
                case EMAIL: return email;
                case PHONE: return phone;
                case MESSENGER: return messenger;
                case TELEGRAM: return telegram;
                case WHATSAPP: return whatsapp;
                default: return line;
            }
        }
    }
}
