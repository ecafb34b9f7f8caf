/*
 * Logger that writes to Android's Logcat: a message goes out at the priority from
 * level.getLevel(), and a throwable is logged as an error with its stack trace, using toString()
 * when it has no localized message.
 */
package im.crisp.client.internal.helper;

import android.util.Log;

import im.crisp.client.external.Logger;

/**
 * The default logger: writes to Logcat at the level's priority.
 */
public final class LogcatLogger implements Logger {

    @Override
    public void log(Level level, String tag, String message) {
        Log.println(level.getLevel(), tag, message);
    }

    @Override
    public void log(String tag, Throwable throwable) {
        Log.e(tag, throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.toString(), throwable);
    }
}
