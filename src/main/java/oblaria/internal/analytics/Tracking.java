/*
 * Builds a tracking analytics event carrying a list of tracked markers plus resolution and
 * lock/loss counters. Each addMarker call appends one JSON object to a single array owned by the
 * event and re-stores that same array under the markers key, so the field reflects every marker
 * added so far.
 */
package oblaria.internal.analytics;

import id.analytics.api.event.Event;
import id.analytics.internal.Logger;

import oblaria.api.ar.ARPackage;
import oblaria.api.ar.Overlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tracking extends Event<Tracking> {
    private final static String TYPE = "trk";

    private final static String FIELD_MARKER_ID = "markerId";
    private final static String FIELD_MARKER_TYPE = "markerType";
    private final static String FIELD_OVERLAY_TYPE = "overlayType";
    private final static String FIELD_PACKAGE_ID = "packageId";
    private final static String FIELD_MARKERS = "markers";
    private final static String FIELD_RESOLUTION = "resolution";
    private final static String FIELD_TRACKING_LOCKED = "trackingLocked";
    private final static String FIELD_TRACKING_LOST = "trackingLost";

    /**
     * Created once in the constructor and only appended to; hasMarkers reads its length.
     */
    private final JSONArray markersJson;

    public Tracking() {
        put("type", TYPE);
        markersJson = new JSONArray();
    }

    public Tracking addMarker(final String markerId, final ARPackage.Marker.Type markerType, final Overlay.Type overlayType, final String packageId) {
        JSONObject json = new JSONObject();

        // On a JSONException the error is logged and the partly filled object is still appended
        // below, so one bad value does not drop the marker entry.
        try {
            json.put(FIELD_MARKER_ID, markerId);
            json.put(FIELD_MARKER_TYPE, markerType.toString());
            json.put(FIELD_OVERLAY_TYPE, overlayType.toString());
            json.put(FIELD_PACKAGE_ID, packageId);
        } catch (JSONException e) {
            Logger.e(e);
        }

        markersJson.put(json);
        // Re-putting on every call keeps the key present from the first marker on; e.g. after two
        // calls the field holds a two-element array.
        put(FIELD_MARKERS, markersJson);
        return this;
    }

    public boolean hasMarkers() {
        return markersJson != null && markersJson.length() > 0;
    }

    public Tracking setResolution(final String resolution) {
        return (Tracking) put(FIELD_RESOLUTION, resolution);
    }

    public Tracking setTrackingLocked(final int value) {
        return (Tracking) put(FIELD_TRACKING_LOCKED, value);
    }

    public Tracking setTrackingLost(final int value) {
        return (Tracking) put(FIELD_TRACKING_LOST, value);
    }
}
