/*
 * Supplies the chat's theme: which colour theme a website uses, the colours derived from it,
 * colour state lists for checkable controls, and the localized texts of the built-in pickers,
 * banners and forms. The colour theme comes from the settings event held by AppComponents. Each
 * ThemeColor carries one hex colour, and the regular, shade and tab colours are computed from it
 * at call time. The text getters resolve string resources through the context passed in, so they
 * follow that context's locale. Nothing here caches results, so the next call sees a settings
 * change.
 */
package im.crisp.client.internal.z;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.store.AppComponents;

/**
 * The chatbox theme: the website's colour and the texts of the built-in pickers.
 */
public final class ThemeHelper {

    /**
     * Shared instance for callers of the instance method getThemeColor; the class keeps no state
     * of its own.
     */
    public static final ThemeHelper INSTANCE = new ThemeHelper();

    private ThemeHelper() {}

    /**
     * The theme of the chat's screens.
     */
    public static int getThemeId(@NonNull Context context) {
        // The context does not affect the result; every caller gets the same style resource.
        return R.style.CrispSdkTheme;
    }

    /**
     * The theme colour of a website: the one of its loaded settings, else the default.
     */
    @NonNull
    public ThemeColor getThemeColor(@NonNull Context context, @Nullable String websiteId) {
        AppComponents components = AppComponents.getInstance(context.getApplicationContext());
        SettingsEvent settings = components.getSettingsEvent();
        // The stored settings are used only when they belong to the requested website. A null
        // websiteId, missing settings or settings of another website all give DEFAULT. For
        // example, asking for a website whose settings are not loaded returns DEFAULT even while
        // another website's settings are present.
        if (settings != null && settings.settings != null && websiteId != null && websiteId.equals(settings.getWebsiteId())) {
            return settings.settings.getColorTheme();
        }
        return ThemeColor.DEFAULT;
    }

    /**
     * Website colour themes (wire key {@code color_theme} of the settings).
     */
    public enum ThemeColor {
        /**
         * The SerializedName values are the keys Gson reads for color_theme; a key that is not
         * listed here maps to none of these constants.
         */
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

        /**
         * Colour as a #RRGGBB string, parsed with Color.parseColor on every read.
         */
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
            // Guards against AppComponents or its settings not existing yet, falling back to
            // DEFAULT. Unlike ThemeHelper.getThemeColor, no website id is compared here, so
            // whichever settings are loaded decide the theme.
            SettingsEvent settings = components != null ? components.getSettingsEvent() : null;
            return settings != null && settings.settings != null ? settings.settings.getColorTheme() : DEFAULT;
        }

        @ColorInt
        public int getRegular(@NonNull Context context) {
            // The context does not affect the result. The hex string is parsed on each call, and a
            // six-digit #RRGGBB string yields a fully opaque colour.
            return Color.parseColor(regular);
        }

        @ColorInt
        public int getRegular(@NonNull Context context, @Nullable String websiteId) {
            // Gives the same result as getRegular(context); the websiteId argument does not change
            // it.
            return getRegular(context);
        }

        /**
         * The colour of text and icons drawn over the regular colour.
         */
        @ColorInt
        public int getReverse(@NonNull Context context) {
            // Always white, whatever the theme colour.
            return Color.WHITE;
        }

        /**
         * A light tint of the regular colour (10% of it over white).
         */
        @ColorInt
        public int getShade100(@NonNull Context context) {
            // With ratio .1, each channel keeps 90% of white and takes 10% of the regular colour.
            // A regular channel of 0x19 (25) gives about 255 * 0.9 + 25 * 0.1 = 232.
            return androidx.core.graphics.ColorUtils.blendARGB(Color.WHITE, getRegular(context), .1f);
        }

        /**
         * A dark shade of the regular colour (60% of black over it).
         */
        @ColorInt
        public int getShade900(@NonNull Context context) {
            // With ratio .6 toward black, each channel keeps 40% of its value; a channel of 0xF5
            // (245) becomes about 245 * 0.4 = 98.
            return androidx.core.graphics.ColorUtils.blendARGB(getRegular(context), Color.BLACK, .6f);
        }

        /**
         * Tint of a checkable icon: the given colour when checked, grey otherwise.
         */
        @NonNull
        public static ColorStateList getCheckableIconTint(@NonNull Context context, @ColorInt int checkedColor) {
            // State lists match their entries in order, so the checked entry must come before the
            // empty catch-all set. If the order were reversed, every state would get the
            // placeholder colour.
            return new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{checkedColor, context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder)});
        }

        /**
         * Background of a media tab: the theme colour when checked, transparent otherwise.
         */
        @NonNull
        public static ColorStateList getSegmentedMediaBackgroundColor(@NonNull Context context) {
            // Reads the configured website's theme through the static getThemeColor rather than a
            // website id; unchecked tabs are transparent.
            return new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{getThemeColor().getRegular(context), Color.TRANSPARENT});
        }

        /**
         * Text of a media tab: the reverse colour when checked, the theme colour otherwise.
         */
        @NonNull
        public static ColorStateList getSegmentedMediaTextColor(@NonNull Context context) {
            // Looked up once so that both entries come from the same theme. Checked tabs then get
            // the reverse colour over the regular background set by the method above.
            ThemeColor color = getThemeColor();
            return new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{color.getReverse(context), color.getRegular(context)});
        }
    }

    /**
     * Texts of the pickers the SDK builds itself.
     */
    public static final class StringResources {

        private StringResources() {}

        /**
         * Each getter below reads one fixed string resource through the given context on every
         * call, so a locale or configuration change shows up on the next call. These four cover
         * the game message and its two choices.
         */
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

        /**
         * Rating message texts and the labels of its two choices.
         */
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

        /**
         * Texts of the banner built from the dead_* resources.
         */
        public static String getDeadStatus(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_banner_dead_status);
        }

        public static String getDeadLink(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_banner_dead_link);
        }

        public static String getDeadUpdates(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_banner_dead_updates);
        }

        /**
         * Title and description of the offline banner.
         */
        public static String getOfflineTitle(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_banner_offline_title);
        }

        public static String getOfflineDescription(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_banner_offline_description);
        }

        /**
         * Alert texts for errors and for new messages.
         */
        public static String getErrorAlert(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_error);
        }

        public static String getNewMessagesAlert(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        }

        /**
         * Labels of the composer's buttons.
         */
        public static String getSendLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_send);
        }

        public static String getSmileyLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_smiley);
        }

        public static String getAttachmentLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_attachment);
        }

        public static String getFeedbackLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_feedback);
        }

        /**
         * Attachment errors for size, format and upload, followed by the general message error.
         */
        public static String getAttachmentTooLargeError(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_attachment_error_size);
        }

        public static String getAttachmentFormatError(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_attachment_error_format);
        }

        public static String getAttachmentUploadError(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_attachment_error_upload);
        }

        public static String getMessageError(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_message_error);
        }

        /**
         * Progress labels shown while an attachment is being uploaded or prepared.
         */
        public static String getAttachmentUploadingLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_attachment_uploading);
        }

        public static String getAttachmentPreparingLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_form_attachment_preparing);
        }

        /**
         * Title, hint and submit label of the feedback form.
         */
        public static String getFeedbackTitle(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_feedback_title);
        }

        public static String getFeedbackHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_feedback_hint);
        }

        public static String getFeedbackSubmit(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_feedback_submit);
        }

        public static String getGameStopText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_game_stop);
        }

        /**
         * Search hint and empty-result text of the GIF picker.
         */
        public static String getSearchHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_gifs_search);
        }

        public static String getNoResultsText(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_gifs_noresults);
        }

        /**
         * Labels of the media picker's smileys and GIFs tabs.
         */
        public static String getMediaSmileysLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_media_smileys);
        }

        public static String getMediaGifsLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_media_gifs);
        }

        /**
         * Search hint and open label of the helpdesk.
         */
        public static String getHelpdeskSearchHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_helpdesk_search);
        }

        public static String getHelpdeskOpenLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_helpdesk_open);
        }

        /**
         * Status texts under a sent message, for read and for error.
         */
        public static String messageReadStatus(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_read);
        }

        public static String messageErrorStatus(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_error);
        }

        /**
         * Title, hint, and the field labels and placeholders of the email and phone ask picker.
         */
        public static String askPickerTitle(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_ask_title);
        }

        public static String askPickerHint(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_ask_hint);
        }

        public static String askEmailLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_ask_email_label);
        }

        public static String askEmailPlaceholder(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_ask_email_placeholder);
        }

        public static String askPhoneLabel(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_ask_phone_label);
        }

        public static String askPhonePlaceholder(@NonNull Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_ask_phone_placeholder);
        }

        /**
         * The disclaimer the session carries, or the default one.
         */
        public static String getDisclaimerAlert(@NonNull Context context, @Nullable String disclaimer) {
            // A null or empty disclaimer falls back to the built-in disclaimer string; any other
            // text, even one made only of spaces, is returned as is.
            return disclaimer != null && !disclaimer.isEmpty() ? disclaimer : context.getString(R.string.crisp_sdk_chat_chat_alerts_disclaimer);
        }

        /**
         * @param canFullyReply true when replies can reach the visitor only by email
         */
        public static String getEmailAlert(@NonNull Context context, boolean canFullyReply) {
            // The flag picks between two resources: true gives the email_only text, false the
            // plain email alert.
            return context.getString(canFullyReply ? R.string.crisp_sdk_chat_chat_alerts_email_only : R.string.crisp_sdk_chat_chat_alerts_email);
        }

        /**
         * @param canFullyReply true when replies can reach the visitor only by phone
         */
        public static String getPhoneAlert(@NonNull Context context, boolean canFullyReply) {
            // Same choice for the phone alert: true gives the phone_only text, false the plain
            // phone alert.
            return context.getString(canFullyReply ? R.string.crisp_sdk_chat_chat_alerts_phone_only : R.string.crisp_sdk_chat_chat_alerts_phone);
        }

        /**
         * @param withFeedback true when the feedback button is offered next to the composer
         */
        public static String getComposeHint(@NonNull Context context, boolean withFeedback) {
            // true selects the textarea_feedback hint, false the plain textarea hint.
            return context.getString(withFeedback ? R.string.crisp_sdk_chat_form_textarea_feedback : R.string.crisp_sdk_chat_form_textarea);
        }

        /**
         * Generic lookup for any string resource id; an id with no resource makes Resources throw
         * NotFoundException.
         */
        public static String getString(@NonNull Context context, @StringRes int id) {
            return context.getString(id);
        }
    }
}
