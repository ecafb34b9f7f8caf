/*
 * Strips one pair of surrounding quotes from a session segment, and rejects segments that are
 * empty before or after stripping.
 */
package im.crisp.client.internal.util;

import java.util.Arrays;
import java.util.List;

public final class SessionUtils {

    private static final List<Character> QUOTE_CHARS = Arrays.asList('\'', '"');

    public static String trimQuotes(String segment) {
        int length = segment.length();
        if (length == 0) {
            throw new IllegalArgumentException("Trying to set empty session segment, ignoring...");
        }

        int lastIndex = length - 1;
        char firstChar = segment.charAt(0);
        char lastChar = segment.charAt(lastIndex);

        // The two ends are checked separately, so a segment that opens with ' and closes with " is
        // stripped too. A segment of one or two quote characters throws, because stripping would
        // leave nothing.
        if (QUOTE_CHARS.contains(firstChar) && QUOTE_CHARS.contains(lastChar)) {
            if (length < 3) {
                throw new IllegalArgumentException("Session segment \"" + segment + "\" is empty after trimming quotes (' or \"), ignoring...");
            }
            return segment.substring(1, lastIndex);
        }
        return segment;
    }
}
