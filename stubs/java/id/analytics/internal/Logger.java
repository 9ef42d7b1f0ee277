package id.analytics.internal;

import android.util.Log;

/**
 * Stand-in for the analytics library's internal logger.
 */
public final class Logger {

    public static void e(final Exception exception) {
        Log.e("Tracker", String.valueOf(exception));
    }
}
