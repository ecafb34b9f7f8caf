/*
 * Immutable author of a chat message, filled either by Gson through the serialized names or by one
 * of two constructors. Every getter returns its stored field unchanged, so any of them may return
 * null.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The author of a message (wire key {@code user}), read by UserAdapter.
 */
public final class MessageUser {

    /**
     * Gson maps the wire strings "website" and "participant" to these constants; under Gson's
     * default enum handling, any other string leaves the type null.
     */
    public enum UserType {
        @SerializedName("website") WEBSITE,
        @SerializedName("participant") PARTICIPANT
    }

    @SerializedName("user_id")
    private final String userId;
    @SerializedName("nickname")
    private final String nickname;
    @SerializedName("type")
    private final UserType type;
    @SerializedName("avatar")
    private final URL avatar;

    public MessageUser(String userId, @Nullable String nickname, @Nullable UserType type, @Nullable URL avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.type = type;
        this.avatar = avatar;
    }

    /**
     * Delegates with a null user id, so getUserId returns null for authors built this way.
     */
    public MessageUser(UserType type, @Nullable String nickname, @Nullable URL avatar) {
        this(null, nickname, type, avatar);
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public UserType getType() {
        return type;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }
}
