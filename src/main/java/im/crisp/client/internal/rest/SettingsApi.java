/*
 * Retrofit interface with two GETs under a website id, one for the prelude and one for the
 * settings. Each sends a "t" query value, as a String for the prelude and as a long for the
 * settings.
 */
package im.crisp.client.internal.rest;

import im.crisp.client.internal.model.PreludeResponse;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The settings service, relative to SettingsRest's base URL.
 */
interface SettingsApi {

    @GET("{website_id}/prelude/")
    Call<PreludeResponse> getPrelude(@Path("website_id") String websiteId, @Query("t") String timestamp);

    @GET("{website_id}/settings/")
    Call<SettingsEvent> getSettings(@Path("website_id") String websiteId, @Query("t") long timestamp);
}
