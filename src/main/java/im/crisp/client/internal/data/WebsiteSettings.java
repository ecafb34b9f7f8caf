/*
 * Chatbox options of a website as filled by Gson, with getters that turn absent values into
 * defaults. Gson runs the implicit no-argument constructor, so field initializers hold for keys
 * the payload omits: attachments stay enabled unless "file_transfer" is false, and the theme
 * starts at the default. A null theme becomes the default theme, and null channel lists become
 * empty collections.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.z.ThemeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The chatbox options of a website (wire key {@code settings} of the settings).
 */
public final class WebsiteSettings {

    /**
     * Used when the settings carry no options.
     */
    public static final WebsiteSettings DEFAULT = new WebsiteSettings();

    /**
     * The initializer covers a missing key, but an explicit null can still leave this field null,
     * which getColorTheme catches.
     */
    @SerializedName("color_theme")
    private ThemeHelper.ThemeColor colorTheme = ThemeHelper.ThemeColor.DEFAULT;
    @SerializedName("helpdesk_link")
    private boolean helpdeskLink;
    @SerializedName("contact_picker")
    private boolean contactPickerEnabled;
    @SerializedName("contact_picker_required")
    private boolean contactPickerRequired;
    @SerializedName("contact_channels")
    private List<ChannelType> contactChannels;
    @SerializedName("channels")
    private List<ChannelType> enabledChannels;
    @SerializedName("dead_banner")
    public boolean deadBannerEnabled;
    @SerializedName("file_transfer")
    public boolean attachmentsEnabled = true;
    @SerializedName("reply_disabled")
    private boolean replyDisabled;

    @NonNull
    public ThemeHelper.ThemeColor getColorTheme() {
        return colorTheme != null ? colorTheme : ThemeHelper.ThemeColor.DEFAULT;
    }

    public boolean isHelpdeskLinkEnabled() {
        return helpdeskLink;
    }

    public boolean isContactPickerEnabled() {
        return contactPickerEnabled;
    }

    public boolean isContactPickerRequired() {
        return contactPickerRequired;
    }

    @NonNull
    public ArrayList<ChannelType> getContactChannels() {
        // Returns a fresh copy on each call, so callers may change it without touching these
        // settings.
        return contactChannels != null ? new ArrayList<>(contactChannels) : new ArrayList<>();
    }

    @NonNull
    public Collection<ChannelType> getEnabledChannels() {
        // Unlike getContactChannels, this returns the stored list itself rather than a copy, and
        // an immutable empty list when there is none.
        return enabledChannels != null ? enabledChannels : Collections.emptyList();
    }

    public boolean isReplyDisabled() {
        return replyDisabled;
    }
}
