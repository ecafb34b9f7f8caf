package im.crisp.client.internal.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.k.ChatEvents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Utils for the SDK.
 */
public final class SdkUtils {

    // Special Message IDs
    public static final long SPECIAL_ID_1 = -10001;

    public static final long SPECIAL_ID_2 = -10002;

    public static final long SPECIAL_ID_3 = -10003;

    public static final long SPECIAL_ID_4 = -10004;

    public static final long SPECIAL_ID_5 = -10005;

    public static final long SPECIAL_ID_6 = -10006;

    public static final long SPECIAL_ID_7 = -10007;

    private static final List<Long> SPECIAL_IDS = Arrays.asList(
            SPECIAL_ID_1,
            SPECIAL_ID_2,
            SPECIAL_ID_3,
            SPECIAL_ID_4,
            SPECIAL_ID_5,
            SPECIAL_ID_6,
            SPECIAL_ID_7
    );

    /**
     * Exclusive upper bound, so the random part of a request ID is between 0 and 99999.
     */
    private static final int RANDOM_BOUND = 100000;

    private static final String FILE_PROVIDER_SUFFIX = ".im.crisp.client.uploadfileprovider";

    /**
     * Minimum Date value for the SDK.
     */
    public static final Date MIN_DATE = new Date(Long.MIN_VALUE);

    /**
     * Maximum Date value for the SDK.
     */
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-HH-mm");

    /**
     * A message counter used to generate a unique request ID.
     */
    private static int messageCounter = 0;

    /**
     * Get date as formated string with the format {@code yyyy-MM-HH-mm}.
     * @return The formatted date with the format {@code yyyy-MM-HH-mm}.
     */
    public static String getFormattedTimestamp() {
        return timestampFormat.format(new Date());
    }

    /**
     * Retrieves a list of locale tags from the device's current locale settings, e.g. {@code [en-UK, en, fr-FR]} .
     * @return List of locale tags based on the device's current locale settings.
     */
    public static List<String> getLocaleTags() {
        return getLocaleTags(false);
    }

    /**
     * Retrieves a list of locale tags from the device's current locale settings, e.g. {@code [en, fr]} or {@code [en-UK, en, fr-FR]} .
     * @param languageOnly - A flag indicating whether to include only the language tag without the country code.
     * @return List of locale tags based on the device's current locale settings.
     */
    public static List<String> getLocaleTags(boolean languageOnly) {

        final Context context = Crisp.getContext();
        // Without an application context there is nothing to read, so callers get an empty,
        // immutable list rather than null.
        if (context == null) return Collections.emptyList();

        final LocaleList localeList = context.getResources().getConfiguration().getLocales();
        final int localeListSize = localeList.size();

        final List<String> tags = new ArrayList<>(localeListSize);
        for (int i = 0; i < localeListSize; i++) {
            final Locale locale = localeList.get(i);
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // Locales with an empty language are skipped, so the list can be shorter than the
            // LocaleList.
            if (!language.isEmpty()) {
                // For example, English in the UK gives "en-GB", or "en" when languageOnly is set
                // or the country is empty.
                tags.add(language + (languageOnly || country.isEmpty() ? "" : "-" + country));
            }
        }

        return tags;
    }

    /**
     * Get the current timezone offset in minutes.
     * @return The current timezone difference relative to Greenwich/UTC, in minutes.
     */
    public static int getTimezoneOffsetMinutes() {
        // For example, UTC+05:30 gives 19,800,000 ms, which is 330 minutes, and UTC-03:30 gives
        // -210. Integer division truncates toward zero, and the offset includes daylight saving
        // time at the current instant.
        return (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000) / 60;
    }

    /**
     * Get the current user-agent, based on the user app's context.
     * @return The current user-agent, based on the user app's context.
     */
    public static String getUserAgent() {
        // This value is returned unchanged when there is no context or the package lookup fails.
        String userAgent = "<unknown>";

        final Context context = Crisp.getContext();
        if (context != null) try {
            final PackageManager pm = context.getPackageManager();
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            final String appName = context.getApplicationInfo().loadLabel(pm).toString();
            // Before API 28 only the int versionCode exists, so the upper 32 bits are zero there.
            final long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // The long version code is split into its upper and lower 32 bits. For example,
            // 0x0000000100000005 gives major 1 and minor 5.
            final int versionCodeMajor = (int) (versionCode >> 32);
            final int versionCodeMinor = (int) (versionCode & 0xFFFFFFFFL);

            final String androidVersion = Build.VERSION.RELEASE;
            final String androidBuild = Build.VERSION.INCREMENTAL;

            // The major part is omitted when it is zero. For example, "MyApp/42 (Version 14 (Build
            // 1234))", or "MyApp/1.5 (...)" when major is 1.
            userAgent = appName + "/" + (versionCodeMajor != 0 ? versionCodeMajor + "." : "") + versionCodeMinor
                    + " (Version " + androidVersion + " (Build " + androidBuild + "))";

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Unable to retrieve app versionCode, set userAgent to <unknown>");
        }

        return userAgent;
    }

    /**
     * Returns an indication of whether this text should be displayed with right-to-left reading directionality.
     * @return Whether this text should be displayed with right-to-left reading directionality.
     */
    public static boolean isRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Get package name's authority for the upload file provider.
     * @param context Context of the application.
     * @return The package name's authority for the upload file provider, following the format {@code pkgName.suffix}.
     */
    public static String getUploadFileAuthority(Context context) {
        // For example, package "com.example.app" gives
        // "com.example.app.im.crisp.client.uploadfileprovider". This must match the authority the
        // file provider is declared with.
        return context.getPackageName() + FILE_PROVIDER_SUFFIX;
    }

    /**
     * Get the app's name
     * @param context Context of the application
     * @return The app's name
     */
    public static String getAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /**
     * Create an identifier for a message by taking the given timestamp in milliseconds and multiply it by 100, then add one random number between 0 and 63.
     * @param timestamp Date to base the identifier on
     * @return The identifier based on the give timestamp
     */
    public static long createTimeBasedId(Date timestamp) {
        // Each millisecond gets a block of 100 values, and only offsets 0 to 63 are used. IDs from
        // consecutive milliseconds therefore never overlap.
        final long id = timestamp.getTime() * 100;
        final Random rand = new Random();
        return id + rand.nextInt(64);
    }

    /**
     * Check if a message Id is a special one like for a notice
     * @param chatMessage Chat message to be checked.
     * @return A flag indicating whether the chat message is classified as a special one.
     */
    public static boolean isSpecialMessage(ChatMessage chatMessage) {
        // Matching is by ID value only, against the seven fixed negative IDs above.
        return SPECIAL_IDS.contains(chatMessage.getId());
    }

    /**
     * Create a request identifier.
     * @param event The corresponding chat event.
     * @return The identifier based on the given chat event, a random number and a counter.
     */
    public static String createRequestId(ChatEvents.ChatEvent event) {
        final Random rand = new Random();
        final int id = rand.nextInt(RANDOM_BOUND);

        // The counter is static and shared by all events. It is incremented before use, so the
        // first request ends in "/1".
        messageCounter++;

        // The format is "<event value>/<random>/<counter>", for example "<value>/4821/3".
        return event.getValue() + "/" + id + "/" + messageCounter;
    }
}
