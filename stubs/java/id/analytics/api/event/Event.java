package id.analytics.api.event;

import id.analytics.internal.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics library's event (not served by any registry): the event's fields
 * kept as JSON, with a "timings" list of {name, label, time in ms}.
 */
public class Event<T> {

    private final JSONObject json = new JSONObject();
    private final JSONArray timings = new JSONArray();

    public Event<T> put(final String name, final Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            Logger.e(e);
        }
        return this;
    }

    public Event<T> addTiming(final String name, final String label) {
        final JSONObject timing = new JSONObject();
        try {
            timing.put("name", name).put("label", label).put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.e(e);
        }
        timings.put(timing);
        return put("timings", timings);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
