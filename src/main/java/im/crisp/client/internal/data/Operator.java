/*
 * Operator record that only Gson fills, since it has no explicit constructor and no setters. The
 * wire key "nickname" is stored in name and read back through getName, and each getter returns its
 * raw field.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * An operator of the website, as listed in the session's active operators.
 */
public final class Operator {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("nickname")
    private String name;
    @SerializedName("avatar")
    private String avatar;

    @NonNull
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getAvatar() {
        return avatar;
    }
}
