/*
 * Builds a creative analytics event: the constructor records a fixed type tag with the entity id
 * and accept value, and the chainable setters add the media type and a response status, each
 * stored under its own key through the inherited put.
 */
package oblaria.internal.analytics;

import id.analytics.api.event.Event;

public final class Creative extends Event<Creative> {
    final private static String FIELD_ENTITY_ID = "entityId";
    final private static String FIELD_ACCEPT = "accept";
    final private static String FIELD_MEDIA_TYPE = "mediaType";
    final private static String FIELD_RESPONSE = "response";

    final private static String TYPE = "crtv";
    final private static String RESPONSE_OK = "OK";
    final private static String RESPONSE_NOT_FOUND = "Not Found";
    final private static String RESPONSE_NOT_ACCEPTABLE = "Not Acceptable";

    /**
     * Maps each outcome to the text stored under the response key, e.g. NotFound is written as
     * "Not Found".
     */
    public enum Status {
        Ok(RESPONSE_OK),
        NotFound(RESPONSE_NOT_FOUND),
        NotAcceptable(RESPONSE_NOT_ACCEPTABLE);

        private final String value;

        Status(String value) {
            this.value = value;
        }
    }

    public Creative(final String entityId, final String accept) {
        put("type", TYPE);
        put(FIELD_ENTITY_ID, entityId);
        put(FIELD_ACCEPT, accept);
    }

    public Creative setResponseStatus(final Status status) {
        return (Creative) put(FIELD_RESPONSE, status.value);
    }

    public Creative setMediaType(final String type) {
        return (Creative) put(FIELD_MEDIA_TYPE, type);
    }
}
