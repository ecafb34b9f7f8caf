/*
 * Contact channels, each with the wire string that Gson reads through SerializedName and a
 * separate display label. getValue returns the same string as the serialized name.
 */
package im.crisp.client.internal.data.channel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Contact channels of a website (settings) and of the contact picker.
 */
public enum ChannelType {
    @SerializedName("email") EMAIL("email", "Email"),
    @SerializedName("phone") PHONE("phone", "Phone"),
    @SerializedName("messenger") MESSENGER("messenger", "Messenger"),
    @SerializedName("telegram") TELEGRAM("telegram", "Telegram"),
    @SerializedName("whatsapp") WHATSAPP("whatsapp", "WhatsApp"),
    /**
     * When a constant is added, its SerializedName and its value must stay equal, or getValue
     * stops matching what Gson reads.
     */
    @SerializedName("line") LINE("line", "LINE");

    private final String value;
    private final String label;

    ChannelType(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @NonNull
    public String getLabel() {
        return label;
    }
}
