/*
 * Immutable snapshot of the visitor's device: user agent, timezone offset, locale tags and SDK
 * version. current() reads these values from SdkUtils and Crisp on each call, so two calls can
 * differ if the device settings changed in between.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.z.SdkUtils;

import java.util.List;

/**
 * The visitor's device, sent with the session join (written by VisitorInfoAdapter).
 */
public final class VisitorInfo {

    private final String userAgent;
    /**
     * Offset in minutes, as produced by SdkUtils.getTimezoneOffsetMinutes in current().
     */
    private final int timezoneOffset;
    private final List<String> locales;
    private final String sdkVersion;

    public VisitorInfo(String userAgent, int timezoneOffset, List<String> locales, String sdkVersion) {
        this.userAgent = userAgent;
        this.timezoneOffset = timezoneOffset;
        // The list is stored by reference, not copied, so changes the caller makes later show
        // through getLocales.
        this.locales = locales;
        this.sdkVersion = sdkVersion;
    }

    /**
     * The visitor info of this device now.
     */
    @NonNull
    public static VisitorInfo current() {
        return new VisitorInfo(SdkUtils.getUserAgent(), SdkUtils.getTimezoneOffsetMinutes(),
                SdkUtils.getLocaleTags(), Crisp.getSDKVersion());
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public List<String> getLocales() {
        return locales;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
