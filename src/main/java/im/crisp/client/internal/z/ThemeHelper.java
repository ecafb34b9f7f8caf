package im.crisp.client.internal.z;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.AppComponents;

/**
 * The chatbox theme: the website's colour and the texts of the built-in pickers.
 */
public final class ThemeHelper {

    public static final ThemeHelper INSTANCE = new ThemeHelper();

    private ThemeHelper() {}

    /**
     * The theme colour of a website: the one of its loaded settings, else the default.
     */
    @NonNull
    public ThemeColor getThemeColor(@NonNull Context context, @Nullable String websiteId) {
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        SettingsEvent settings = components.getSettingsEvent();
        if (settings != null && settings.settings != null && websiteId != null && websiteId.equals(settings.getWebsiteId())) {
            return settings.settings.getColorTheme();
        }
        return ThemeColor.DEFAULT;
    }

    /**
     * Website colour themes (wire key {@code color_theme} of the settings).
     */
    public enum ThemeColor {
        @SerializedName("default") DEFAULT("#1972F5"),
        @SerializedName("amber") AMBER("#FFB300"),
        @SerializedName("black") BLACK("#212121"),
        @SerializedName("blue") BLUE("#1E88E5"),
        @SerializedName("blue_grey") BLUE_GREY("#546E7A"),
        @SerializedName("brown") BROWN("#6D4C41"),
        @SerializedName("cyan") CYAN("#00ACC1"),
        @SerializedName("green") GREEN("#43A047"),
        @SerializedName("grey") GREY("#757575"),
        @SerializedName("indigo") INDIGO("#3949AB"),
        @SerializedName("orange") ORANGE("#FB8C00"),
        @SerializedName("pink") PINK("#D81B60"),
        @SerializedName("purple") PURPLE("#8E24AA"),
        @SerializedName("red") RED("#E53935"),
        @SerializedName("teal") TEAL("#00897B");

        private final String regular;

        ThemeColor(String regular) {
            this.regular = regular;
        }

        /**
         * The theme colour of the configured website.
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            AppComponents components = AppComponents.getInstance();
            SettingsEvent settings = components != null ? components.getSettingsEvent() : null;
            return settings != null && settings.settings != null ? settings.settings.getColorTheme() : DEFAULT;
        }

        @ColorInt
        public int getRegular(@NonNull Context context) {
            return Color.parseColor(regular);
        }

        @ColorInt
        public int getRegular(@NonNull Context context, @Nullable String websiteId) {
            return getRegular(context);
        }
    }

    /**
     * Texts of the pickers the SDK builds itself.
     */
    public static final class StringResources {

        private StringResources() {}

        public static String getGameMainText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main);
        }

        public static String getGameAskText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_ask);
        }

        public static String getGamePlayLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_play);
        }

        public static String getGameDeclineLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_decline);
        }

        public static String getRatingMainText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_main);
        }

        public static String getRatingAskText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_ask);
        }

        public static String getRatingRateLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_pick_rate);
        }

        public static String getRatingIgnoreLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_pick_ignore);
        }
    }
}
