/*
 * Defines a logging sink with a leveled message method and a throwable method, plus a Level enum
 * whose numbers equal the android.util.Log priorities, where a lower number is more verbose. Level
 * converts to and from java.util.logging levels and to an OkHttp logging interceptor level.
 */
package im.crisp.client.external;

import okhttp3.logging.HttpLoggingInterceptor;

public interface Logger {

    public enum Level {
        ASSERT(7),
        ERROR(6),
        WARN(5),
        INFO(4),
        DEBUG(3),
        VERBOSE(2);

        private final int level;

        Level(int level) {
            this.level = level;
        }

        public static Level fromJavaLevel(java.util.logging.Level level) {
            int intValue = level.intValue();
            // Level.OFF maps to null; SEVERE gives ERROR, WARNING gives WARN, INFO gives INFO,
            // CONFIG through FINEST give DEBUG, and ALL (Integer.MIN_VALUE) gives VERBOSE.
            if (intValue == Integer.MAX_VALUE) {
                return null;
            }
            if (intValue >= 1000) {
                return ERROR;
            }
            if (intValue >= 900) {
                return WARN;
            }
            if (intValue >= 800) {
                return INFO;
            }
            return intValue > Integer.MIN_VALUE ? DEBUG : VERBOSE;
        }

        public final int getLevel() {
            return this.level;
        }

        public final boolean isAtLeast(Level level) {
            // True when this level is at least as verbose as the argument: DEBUG.isAtLeast(INFO)
            // is 3 <= 4, true, while ERROR.isAtLeast(INFO) is 6 <= 4, false.
            return getLevel() <= level.getLevel();
        }

        public final HttpLoggingInterceptor.Level toHttpLevel() {
            switch (this) {
                case INFO:
                    return HttpLoggingInterceptor.Level.BASIC;
                case DEBUG:
                case VERBOSE:
                    return HttpLoggingInterceptor.Level.BODY;
                // ASSERT, ERROR and WARN turn HTTP logging off; INFO logs request and response
                // lines only, while DEBUG and VERBOSE also log bodies.
                default:
                    return HttpLoggingInterceptor.Level.NONE;
            }
        }

        public final java.util.logging.Level toJavaLevel() {
            switch (this) {
                case ASSERT:
                case ERROR:
                    return java.util.logging.Level.SEVERE;
                case INFO:
                    return java.util.logging.Level.INFO;
                case DEBUG:
                    // Passed back through fromJavaLevel, FINEST returns as DEBUG and ALL as
                    // VERBOSE, but ASSERT comes back as ERROR.
                    return java.util.logging.Level.FINEST;
                case VERBOSE:
                    return java.util.logging.Level.ALL;
                default:
                    return java.util.logging.Level.WARNING;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case ASSERT:
                    return "ASSERT";
                case ERROR:
                    return "ERROR";
                case INFO:
                    return "INFO";
                case DEBUG:
                    return "DEBUG";
                case VERBOSE:
                    return "VERBOSE";
                default:
                    return "WARN";
            }
        }
    }

    void log(Level level, String tag, String message);

    void log(String tag, Throwable throwable);
}
