package id.analytics.api;

import android.content.Context;
import android.util.Log;

import id.analytics.api.event.Event;

/**
 * Stand-in for the analytics library's tracker (not served by any registry): instead of posting
 * to the analytics backend, each event is delivered as one log line, tag "Tracker", holding the
 * client id, the token and the event's JSON.
 */
public class Tracker {

    public static final String TAG = "Tracker";

    private final String clientId;
    private volatile String token;

    public Tracker(final Context context, final String clientId) {
        this.clientId = clientId;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public boolean send(final Event<?> event) {
        if (event == null) {
            return false;
        }
        Log.i(TAG, "client=" + clientId + " token=" + token + " event=" + event);
        return true;
    }
}
