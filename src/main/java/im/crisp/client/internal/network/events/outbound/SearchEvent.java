/*
 * Outbound search request whose event name picks the target. The private constructor is reached
 * only through gifs, which uses MEDIA_ANIMATION_SEARCH, and helpdesk, which uses HELPDESK_SEARCH.
 * Both send the query text unchanged under the "query" key.
 */
package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

/**
 * Asks the chat service to search GIFs or the website's helpdesk.
 */
public final class SearchEvent extends Event {

    @SerializedName("query")
    private final String query;

    private SearchEvent(ChatEvents.ChatEvent event, String query) {
        eventName = event.getValue();
        this.query = query;
    }

    public static SearchEvent gifs(String query) {
        return new SearchEvent(ChatEvents.ChatEvent.MEDIA_ANIMATION_SEARCH, query);
    }

    public static SearchEvent helpdesk(String query) {
        return new SearchEvent(ChatEvents.ChatEvent.HELPDESK_SEARCH, query);
    }
}
