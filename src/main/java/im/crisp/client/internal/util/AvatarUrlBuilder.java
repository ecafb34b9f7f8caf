/*
 * Builds URLs on an image-processing host for avatars, resized images and original images, and
 * checks whether a decoded image is usable. Each builder percent-encodes the nested URL as UTF-8
 * and appends it as a query parameter to a path under a base URL. A system property can override
 * that base URL. AvatarSource supplies the path segment that names whose avatar is asked for.
 */
package im.crisp.client.internal.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class AvatarUrlBuilder {

    /**
     * Read once at class load, so setting the property later has no effect on built URLs.
     */
    private static final String BASE_URL = System.getProperty("crisp.image.url", "https://image.chat.example");
    private static final String CHARSET = StandardCharsets.UTF_8.name();
    private static final String DEFAULT_AVATAR = "unknown";
    private static final int DEFAULT_SIZE = 200;

    public static String buildAvatarUrl(@NonNull AvatarSource source, @NonNull String id, @Nullable String avatarUrl) {
        return buildAvatarUrl(source, id, avatarUrl, DEFAULT_SIZE);
    }

    /**
     * For VISITOR, id "abc", a null avatar URL and size 200, the result is the base URL followed
     * by "/avatar/visitor/abc/200/?avatar=unknown". The id is inserted without encoding.
     */
    public static String buildAvatarUrl(@NonNull AvatarSource source, @NonNull String id, @Nullable String avatarUrl, int size) {
        String encodedAvatarUrl;
        try {
            // A null avatar URL becomes "unknown". The URL is encoded so that its own '?' and '&'
            // do not split the outer query.
            encodedAvatarUrl = avatarUrl != null
                    ? URLEncoder.encode(avatarUrl, CHARSET)
                    : DEFAULT_AVATAR;
        } catch (UnsupportedEncodingException e) {
            encodedAvatarUrl = DEFAULT_AVATAR;
        }

        return BASE_URL +
                "/avatar/" + source.getValue() + "/" + id + "/" + size + "/" +
                "?avatar=" + encodedAvatarUrl;
    }

    /**
     * If encoding fails, the source URL is returned as is, so callers load the unresized image
     * rather than a broken link.
     */
    public static String buildResizeUrl(@NonNull String url, int width, int height) {
        try {
            String encodedUrl = URLEncoder.encode(url, CHARSET);

            return BASE_URL +
                    "/process/resize/" +
                    "?url=" + encodedUrl +
                    "&width=" + width +
                    "&height=" + height;
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    public static String buildOriginalUrl(@NonNull String url) {
        try {
            // Encoded as in buildResizeUrl, so the source URL's own query stays whole.
            String encodedUrl = URLEncoder.encode(url, CHARSET);

            return BASE_URL +
                    "/process/original/" +
                    "?url=" + encodedUrl;
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Rejects GIF drawables and any drawable whose intrinsic height or width is 1 or less. That
     * includes drawables that report -1 for having no intrinsic size.
     */
    public static boolean isValidDrawable(Drawable drawable) {
        return !(drawable instanceof GifDrawable) &&
                drawable.getIntrinsicHeight() > 1 &&
                drawable.getIntrinsicWidth() > 1;
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap.getHeight() > 1 && bitmap.getWidth() > 1;
    }

    public enum AvatarSource {

        OPERATOR("operator"),
        VISITOR("visitor"),
        WEBSITE("website");

        private final String value;

        AvatarSource(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }
    }
}
