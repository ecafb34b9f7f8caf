package im.crisp.client.internal.z;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for working with JSON elements, providing methods for copying, clearing, and checking JSON object members.
 */
public final class JsonUtils {

    /**
     * Copies members from a JsonObject [from] to [to].
     * @param from The source JsonObject.
     * @param to The target JsonObject.
     */
    public static void copyMembers(JsonObject from, JsonObject to) {
        // Keys already present in the target are overwritten. Values are added as they are, with
        // no deep copy, so both objects share the same elements.
        for (Map.Entry<String, JsonElement> entry : from.entrySet())
            to.add(entry.getKey(), entry.getValue());
    }

    /**
     * Checks if a JsonObject [obj] has no members.
     * @param obj The JsonObject to check.
     * @return `true` if the JsonObject has no members, `false` otherwise.
     */
    public static boolean hasNoMembers(JsonObject obj) {
        // This is true for an object whose members are all JSON null values only if it has no
        // entries at all; keys mapped to JsonNull still count.
        return obj.entrySet().size() == 0;
    }

    /**
     * Removes all members from a JsonObject [obj].
     * @param obj The JsonObject to modify.
     */
    public static void clearMembers(JsonObject obj) {
        // The keys are copied first, because removing members while iterating the object's own key
        // set would throw ConcurrentModificationException.
        Set<String> keysToRemove = new HashSet<>(obj.keySet());

        for (String key : Collections.unmodifiableSet(keysToRemove))
            obj.remove(key);
    }
}
