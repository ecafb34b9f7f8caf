package im.crisp.client.internal.core;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.exception.ConfigurationException;
import im.crisp.client.internal.store.AppComponents;

import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Follows the chat screen's life: the chat is connected while the screen is resumed and
 * disconnected when it pauses. Also gives the configured website and the SDK's HTTP client.
 */
public final class ActivityLifecycleTracker {

    private static final String TAG = "CrispLifecycle";

    /**
     * Told when the chat screen comes to the foreground or leaves it.
     */
    public interface EventListener {
        default void onChatResumed() {}

        default void onChatPaused() {}
    }

    private static final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private static OkHttpClient httpClient;

    private ActivityLifecycleTracker() {}

    /**
     * The HTTP client of the SDK's REST calls, logging through Crisp's loggers at the level set
     * when it is first built.
     */
    @NonNull
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Crisp.log(Logger.Level.DEBUG, TAG, message));
            logging.setLevel(Crisp.getLogLevel().toHttpLevel());
            httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        }
        return httpClient;
    }

    /**
     * The configured website.
     *
     * @throws ConfigurationException when Crisp.configure has not been called.
     */
    @NonNull
    public static String getWebsiteId() throws ConfigurationException {
        AppComponents components = AppComponents.getInstance();
        String websiteId = components != null ? components.getWebsiteId() : null;
        if (websiteId == null) {
            throw new ConfigurationException("Crisp ChatBox SDK has not been configured yet, please call Crisp.configure(context, websiteID) first");
        }
        return websiteId;
    }

    public static void addListener(@NonNull EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(@NonNull EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The chat screen is resumed: connect the chat.
     */
    public static void onChatResumed(@NonNull Context context) {
        ChatController.getInstance().connect(context);
        for (EventListener listener : listeners) listener.onChatResumed();
    }

    /**
     * The chat screen is paused: disconnect the chat.
     */
    public static void onChatPaused(@NonNull Context context) {
        for (EventListener listener : listeners) listener.onChatPaused();
        ChatController.getInstance().disconnect();
    }
}
