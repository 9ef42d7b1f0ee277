/*
 * Builds a recognition analytics event. The constructor tags it with a fixed type and the
 * recognizer's method. Each chainable setter then stores one result detail under its own key
 * through the inherited put: result count, best match and score, local flag, marker and package
 * ids, or resolution.
 */
package oblaria.internal.analytics;

import id.analytics.api.event.Event;

import oblaria.api.ar.ARPackage;
import oblaria.api.recognition.Recognizer;

public final class Recognition extends Event<Recognition> {
    final private static String FIELD_RECOGNITION_METHOD = "rcgMethod";
    final private static String FIELD_RESULTS = "results";
    final private static String FIELD_BEST_MATCH = "bestMatch";
    final private static String FIELD_BEST_SCORE = "bestScore";
    final private static String FIELD_LOCAL = "local";
    final private static String FIELD_MARKER_ID = "markerId";
    final private static String FIELD_MARKER_TYPE = "markerType";
    final private static String FIELD_PACKAGE_ID = "packageId";
    final private static String FIELD_RESOLUTION = "resolution";

    final private static String TYPE = "rcg";

    /**
     * The type tag is stored first, then getMethod is called on the argument, so a null type
     * throws a NullPointerException at that point.
     */
    public Recognition(Recognizer.Type type) {
        put("type", TYPE);
        put(FIELD_RECOGNITION_METHOD, type.getMethod());
    }

    public Recognition setResults(final int results) {
        return (Recognition) put(FIELD_RESULTS, results);
    }

    public Recognition setBestMatch(final String id) {
        return (Recognition) put(FIELD_BEST_MATCH, id);
    }

    public Recognition setBestScore(final float score) {
        return (Recognition) put(FIELD_BEST_SCORE, score);
    }

    public Recognition setLocal(final boolean isLocal) {
        return (Recognition) put(FIELD_LOCAL, isLocal);
    }

    public Recognition setMarkerId(final String id) {
        return (Recognition) put(FIELD_MARKER_ID, id);
    }

    /**
     * Stores the marker type's string form, so a null type throws instead of clearing the field.
     */
    public Recognition setMarkerType(final ARPackage.Marker.Type type) {
        return (Recognition) put(FIELD_MARKER_TYPE, type.toString());
    }

    public Recognition setPackageId(final String id) {
        return (Recognition) put(FIELD_PACKAGE_ID, id);
    }

    public Recognition setResolution(final String resolution) {
        return (Recognition) put(FIELD_RESOLUTION, resolution);
    }
}
