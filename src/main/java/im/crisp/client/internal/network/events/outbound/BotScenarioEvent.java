/*
 * Outbound event that asks the service to run the named chatbot scenario; the constructor sets the
 * BOT_SCENARIO_RUN name, and the scenario is written under the "scenario" key.
 */
package im.crisp.client.internal.network.events.outbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.Event;
import im.crisp.client.internal.k.ChatEvents;

/**
 * Runs a chatbot scenario in the session.
 */
public final class BotScenarioEvent extends Event {

    @SerializedName("scenario")
    private final String scenario;

    public BotScenarioEvent(String scenario) {
        eventName = ChatEvents.ChatEvent.BOT_SCENARIO_RUN.getValue();
        this.scenario = scenario;
    }
}
