/*
 * Loads the website's chat settings through two chained asynchronous HTTP calls on a lazily built
 * Retrofit service. A prelude request comes first and supplies a socket URL and a timestamp. The
 * timestamp is passed to the settings request, and the resulting settings event is given the
 * website ID and socket URL before prepare() and onSuccess. Each path ends in one callback call:
 * configuration, HTTP, network and empty-body failures go to onError, each with its own exception
 * type.
 */
package im.crisp.client.internal.rest;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.exception.ConfigurationException;
import im.crisp.client.internal.exception.EmptyResponseException;
import im.crisp.client.internal.exception.NetworkException;
import im.crisp.client.internal.exception.SocketDisabledException;
import im.crisp.client.internal.z.SdkUtils;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.PreludeResponse;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class SettingsRest {

  public interface SettingsCallback {

    void onSuccess(SettingsEvent settings);

    void onError(Throwable error);
  }

  private static final String TAG = "CrispSettingsREST";
  /**
   * The base URL can be overridden with the crisp.settings.url system property, which is read once
   * when the class loads.
   */
  private static final String SETTINGS_BASE_URL = System.getProperty("crisp.settings.url",
      "https://settings.crisp.chat/client/website/");
  private static SettingsApi service;

  private static SettingsApi getService() {
    // Built on first use and reused afterwards; it uses the tracker's HTTP client and the default
    // Gson instance, which omits transient fields.
    if (service == null) {
      service =
          new Retrofit.Builder().baseUrl(SETTINGS_BASE_URL)
              .client(ActivityLifecycleTracker.getHttpClient())
              .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
              .build()
              .create(SettingsApi.class);
    }

    return service;
  }

  public static void load(final SettingsCallback callback) {
    try {
      String websiteId = ActivityLifecycleTracker.getWebsiteId();
      loadPrelude(websiteId, callback);
    } catch (ConfigurationException error) {
      callback.onError(error);
    }
  }

  private static void loadPrelude(final String websiteId, final SettingsCallback callback) {
    Crisp.log(Logger.Level.DEBUG, TAG, "Loading prelude.");

    SettingsApi service = getService();
    service.getPrelude(websiteId, SdkUtils.getFormattedTimestamp())
        .enqueue(new Callback<PreludeResponse>() {

          @Override
          public void onResponse(
              Call<PreludeResponse> call, final Response<PreludeResponse> response) {
            // Any non-2xx status counts as socket disabled; a 2xx response without a body or
            // without a socket URL falls through to the same error below.
            if (response.isSuccessful()) {
              PreludeResponse prelude = response.body();
              if (prelude != null) {
                URL socketUrl = prelude.getSocketUrl();
                if (socketUrl != null) {
                  loadSettingsEvent(websiteId, prelude.getTimestamp(), socketUrl, callback);
                  // Without this return, the fallthrough error would also fire after the settings
                  // request has started.
                  return;
                }
              }
            } else {
              callback.onError(new SocketDisabledException("Socket disabled"));
              return;
            }

            callback.onError(new SocketDisabledException("Socket disabled"));
          }

          @Override
          public void onFailure(final Call<PreludeResponse> call, final Throwable error) {
            // Only transport failures reach this method, not HTTP error statuses, and they are
            // wrapped as NetworkException.
            callback.onError(new NetworkException(error));
          }
        });
  }

  private static void loadSettingsEvent(final String websiteId, final long preludeTimestamp,
      final URL socketUrl, final SettingsCallback callback) {
    Crisp.log(Logger.Level.DEBUG, TAG, "Loading settings.");

    SettingsApi service = getService();
    service.getSettings(websiteId, preludeTimestamp)
        .enqueue(new Callback<SettingsEvent>() {

          @Override
          public void onResponse(
              Call<SettingsEvent> call, final Response<SettingsEvent> response) {
            // A non-2xx status and an empty body both end in EmptyResponseException.
            if (response.isSuccessful()) {
              SettingsEvent settings = response.body();
              if (settings != null) {
                // These values are not part of the settings response, so they are set before
                // prepare() runs.
                settings.setWebsiteId(websiteId);
                settings.setSocketUrl(socketUrl);
                settings.prepare();

                callback.onSuccess(settings);
                return;
              }
            }

            callback.onError(new EmptyResponseException("Empty response"));
          }

          @Override
          public void onFailure(final Call<SettingsEvent> call, final Throwable error) {
            // As with the prelude call, a transport failure is wrapped as NetworkException.
            callback.onError(new NetworkException(error));
          }
        });
  }
}
