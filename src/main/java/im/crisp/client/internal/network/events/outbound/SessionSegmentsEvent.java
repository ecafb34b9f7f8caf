/*
 * Outbound SESSION_SET_SEGMENTS event carrying segment names and an overwrite flag. The
 * constructor copies the list, so the caller may reuse or clear its own afterwards; duplicates are
 * kept as given.
 */
package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds segments to the session, or replaces them all when overwrite is set.
 */
public final class SessionSegmentsEvent extends Event {

    @SerializedName("segments")
    private final List<String> segments;
    @SerializedName("overwrite")
    private final boolean overwrite;

    public SessionSegmentsEvent(List<String> segments, boolean overwrite) {
        eventName = ChatEvents.ChatEvent.SESSION_SET_SEGMENTS.getValue();
        this.segments = new ArrayList<>(segments);
        this.overwrite = overwrite;
    }
}
