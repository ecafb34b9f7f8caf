/*
 * Pairs a channel type with an optional address and turns that pair into a label resource and an
 * opened link. getLabelRes picks a string for email, phone or a shared fallback. open prefixes the
 * address with a mailto: or tel: scheme for those two types, passes any other address unchanged to
 * BrowserUtils.openUrl, and returns that call's result.
 */
package im.crisp.client.internal.model.channel;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import im.crisp.client.R;
import im.crisp.client.internal.data.channel.ChannelType;
import im.crisp.client.internal.util.BrowserUtils;

/**
 * A way to reach the website outside the chat (email, phone, messengers...), with its address.
 */
public final class ChannelItem {

    @NonNull
    private final ChannelType type;
    @Nullable
    private final String url;

    public ChannelItem(@NonNull ChannelType type, @Nullable String url) {
        this.type = type;
        this.url = url;
    }

    @NonNull
    public ChannelType getType() {
        return type;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @DrawableRes
    public int getIconRes(@NonNull Context context) {
        return R.drawable.crisp_sdk_icon_attachment;
    }

    @StringRes
    public int getLabelRes(@NonNull Context context) {
        // Only EMAIL and PHONE have their own label; every other channel type shares the generic
        // one.
        switch (type) {
            case EMAIL: return R.string.crisp_sdk_chat_channel_email;
            case PHONE: return R.string.crisp_sdk_chat_channel_phone;
            default: return R.string.crisp_sdk_chat_channel_other;
        }
    }

    /**
     * Opens the channel's address in the app that handles it.
     */
    public boolean open(@NonNull Context context) {
        // A missing address returns false before any URL is built, so BrowserUtils is not called.
        if (url == null) return false;
        switch (type) {
            case EMAIL: return BrowserUtils.openUrl(context, "mailto:" + url);
            case PHONE: return BrowserUtils.openUrl(context, "tel:" + url);
            default: return BrowserUtils.openUrl(context, url);
        }
    }
}
