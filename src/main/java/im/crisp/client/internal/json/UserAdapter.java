/*
 * Builds a MessageUser from an object with optional "user_id", "type", "nickname" and "avatar"
 * fields. Each one counts only when it is a JSON string and is treated as absent otherwise. It
 * never throws for bad field shapes, but it returns null for non-object input, or when there is no
 * user id and the type is not WEBSITE.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.MessageUser;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class UserAdapter implements JsonDeserializer<MessageUser> {

    private static final String USER_ID_KEY = "user_id";
    private static final String TYPE_KEY = "type";
    private static final String NICKNAME_KEY = "nickname";
    private static final String AVATAR_KEY = "avatar";

    @Override
    public MessageUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        MessageUser user = null;
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            Map<String, JsonElement> asMap = jsonObject.asMap();

            // ==== User ID ====
            JsonPrimitive userIdObject =
                    asMap.containsKey(USER_ID_KEY) && jsonObject.get(USER_ID_KEY).isJsonPrimitive()
                            ? jsonObject.getAsJsonPrimitive(USER_ID_KEY)
                            : null;
            // For example, "user_id": 42 is a primitive but not a string, so userId stays null.
            String userId =
                    userIdObject != null && userIdObject.isString() ? userIdObject.getAsString() : null;

            // ==== User Type ====
            JsonPrimitive userTypeObject =
                    asMap.containsKey(TYPE_KEY) && jsonObject.get(TYPE_KEY).isJsonPrimitive() ? jsonObject.getAsJsonPrimitive(TYPE_KEY) : null;
            String userTypeName =
                    userTypeObject != null && userTypeObject.isString()
                            ? userTypeObject.getAsString()
                            : null;
            // The type is parsed through the context only when it is a string. Its mapping to
            // UserType is left to the registered enum handling.
            MessageUser.UserType userType =
                    userTypeName != null ? context.deserialize(userTypeObject, MessageUser.UserType.class) : null;

            // ==== User Nickname ====
            JsonPrimitive nicknameObject =
                    asMap.containsKey(NICKNAME_KEY) && jsonObject.get(NICKNAME_KEY).isJsonPrimitive()
                            ? jsonObject.getAsJsonPrimitive(NICKNAME_KEY)
                            : null;
            String nickname =
                    nicknameObject != null && nicknameObject.isString()
                            ? nicknameObject.getAsString()
                            : null;

            // ==== User Avatar ====
            JsonPrimitive avatarObject =
                    asMap.containsKey(AVATAR_KEY) && jsonObject.get(AVATAR_KEY).isJsonPrimitive() ? jsonObject.getAsJsonPrimitive(AVATAR_KEY) : null;
            String avatarUrlString =
                    avatarObject != null && avatarObject.isString()
                            ? avatarObject.getAsString()
                            : null;

            // An avatar string that is not a valid URL leaves avatarUrl null instead of rejecting
            // the user.
            URL avatarUrl;
            try {
                avatarUrl = new URL(avatarUrlString);
            } catch (MalformedURLException e) {
                avatarUrl = null;
            }

            // A user id takes priority. Without one, only a WEBSITE user is built, using the
            // id-less constructor. For example, {"type":"website","nickname":"Support"} gives a
            // user, while the same object with any other type returns null.
            if (userId != null) {
                user = new MessageUser(userId, nickname, userType, avatarUrl);
            } else if (MessageUser.UserType.WEBSITE.equals(userType)) {
                user = new MessageUser(userType, nickname, avatarUrl);
            }
        }

        return user;
    }
}
