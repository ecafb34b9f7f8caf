/*
 * Runs work either on the main thread through one shared asynchronous Handler, or in the
 * background on two single-thread executors and a cached pool. The handler is built once in the
 * static initializer, and every post goes through it.
 */
package im.crisp.client.internal.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ThreadUtils {

    private static final Handler MAIN_HANDLER;

    // Asynchronous handler on the main looper
    static {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler;
        // From API 28 the public factory exists. Older versions reach the hidden constructor whose
        // boolean marks the handler asynchronous, so its messages are not held back by
        // synchronization barriers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            handler = Handler.createAsync(mainLooper);
        } else {
            try {
                handler = Handler.class
                        .getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class)
                        .newInstance(mainLooper, null, Boolean.TRUE);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                // If that constructor is missing or inaccessible, a plain synchronous handler is
                // used instead.
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                handler = new Handler(mainLooper);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the constructor is unwrapped and rethrown, which
                // makes class initialization fail.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
        MAIN_HANDLER = handler;
    }

    /**
     * Each single-thread executor runs its tasks one at a time in submission order, so work on one
     * is serialized but runs alongside work on the other. The cached pool runs tasks concurrently,
     * starting threads as needed.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SECONDARY_SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();

    public static boolean postDelayed(@NonNull Runnable command, long delayMillis) {
        return MAIN_HANDLER.postDelayed(command, delayMillis);
    }

    public static boolean post(@NonNull Runnable command) {
        return MAIN_HANDLER.post(command);
    }

    public static Future<?> submit(@NonNull Runnable command) {
        return SINGLE_THREAD_EXECUTOR.submit(command);
    }

    public static Future<?> submitToSecondaryExecutor(@NonNull Runnable command) {
        return SECONDARY_SINGLE_THREAD_EXECUTOR.submit(command);
    }

    public static Future<?> submitToCachedPool(@NonNull Runnable command) {
        return CACHED_THREAD_POOL.submit(command);
    }
}
