/*
 * Wraps the platform's REST calls by building URLs for the entity, creative and recognition
 * endpoints, attaching the current Authentication to each Request and queueing it on a
 * RequestQueue. authenticate must succeed before any request method, since the queue is created
 * there, and getError reads the Authentication that authenticate creates. report sends analytics
 * events through a Tracker, adding the access token when one is available. shutdownQueue and the
 * cancel methods tear down or withdraw queued work, and Recognizer uses report, cancel and the id
 * getters.
 */
package oblaria.internal;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import id.analytics.api.Tracker;
import id.analytics.api.event.Event;

import oblaria.internal.network.AccessToken;
import oblaria.internal.network.Authentication;
import oblaria.internal.network.Request;
import oblaria.internal.network.RequestQueue;
import oblaria.internal.network.ResponseError;
import oblaria.internal.network.ResponseListener;
import oblaria.internal.utils.Utils;

import java.util.List;
import java.util.UUID;

public final class PlatformClient {

    /**
     * The base URL can be overridden with the system property oblaria.api.url; it is read once, at
     * class initialisation, so later changes to the property have no effect.
     */
    private static final String BASE_API_URL = System.getProperty("oblaria.api.url", "https://api.vision-cloud.example/1");

    private static final String ENTITIES_API_URL = BASE_API_URL + "/entities";

    private static final String CREATIVES_API_URL = BASE_API_URL + "/creatives";

    private static final String REC_API_URL = BASE_API_URL + "/recognition";

    /**
     * Random per-instance id, returned to recognizers as their session id.
     */
    private final UUID id;
    private final String clientId;
    private final String secret;

    private final Context context;
    RequestQueue requestQueue;
    private Authentication authentication;
    private final Tracker tracker;

    private PlatformClient(final Context context, final String clientId, final String secret) {
        this.id = Utils.getRandomUDID();

        this.context = context;
        this.clientId = clientId;
        this.secret = secret;

        // The tracker is created with the client id only; the access token is set later, in
        // report.
        this.tracker = new Tracker(this.context, this.clientId);
    }

    public static PlatformClient instance(final Context context, final String clientId, final String secret) {
        return new PlatformClient(context, clientId, secret);
    }

    public boolean report(final Event event) {
        final AccessToken accessToken;
        // The token is set again on every report when authentication exists and has a token;
        // otherwise the event is sent without setting a token here.
        if (authentication != null
                && (accessToken = authentication.getAccessToken()) != null)
            tracker.setToken(accessToken.getToken());

        return tracker.send(event);
    }

    public String getClientId() {
        return clientId;
    }

    public UUID getId() {
        return id;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each call replaces the Authentication object. The queue is created once and (re)started
     * only when authentication succeeds; a restart quits the earlier dispatcher.
     */
    public boolean authenticate() {
        authentication = new Authentication(clientId, secret);
        final boolean result = authentication.authenticate();
        if (result) {
            if (requestQueue == null) requestQueue = new RequestQueue();
            requestQueue.start();
        }
        return result;
    }

    public ResponseError getError() {
        return authentication.getError();
    }

    public void shutdownQueue() {
        if (requestQueue != null) {
            requestQueue.shutDown();
            // Clearing the field lets the next successful authenticate build a fresh queue, and
            // makes cancel do nothing until then.
            requestQueue = null;
        }
    }

    public Request retrieveEntity(String id, ResponseListener listener) {
        // The id is appended as given, without URL encoding.
        final String methodURL = ENTITIES_API_URL + '/' + id;

        final Request request = new Request(
                Request.Method.GET,
                methodURL,
                null,
                listener).setAuthentication(authentication);

        return requestQueue.add(request);
    }

    public Request retrieveEntities(List<String> entityIds, boolean searchPublic, ResponseListener listener) {
        final StringBuilder methodURL = new StringBuilder();

        methodURL.append(ENTITIES_API_URL).append('?');

        // Each id becomes one id= parameter followed by '&'; for ids a and b without searchPublic
        // the URL ends in entities?id=a&id=b&, and an empty list leaves only the '?'.
        for (final String id : entityIds) {
            methodURL.append("id=").append(id).append('&');
        }

        if (searchPublic) {
            methodURL.append("&").append("searchPublic=true");
        }

        final Request request = new Request(
                Request.Method.GET,
                methodURL.toString(),
                null,
                listener).setAuthentication(authentication);

        return requestQueue.add(request);
    }

    public Request retrieveCreative(
            String entityId,
            List<String> types,
            Location location,
            ResponseListener listener) {
        // Each type has '/' escaped as %2F and is followed by an escaped comma, so the single type
        // image/png becomes image%2Fpng%2C, trailing separator included.
        final StringBuilder descriptorsBuilder = new StringBuilder();
        for (String descriptor : types) {
            descriptorsBuilder
                    .append(descriptor.replace("/", "%2F"))
                    .append("%2C"); //comma
        }
        // Latitude and longitude are added only when a location is given; %s formats the doubles
        // in their default string form.
        String locationStr = "";
        if (location != null) {
            locationStr = String
                    .format("&latitude=%s&longitude=%s",
                            location.getLatitude(),
                            location.getLongitude());
        }
        final String methodURL = String
                .format("%s?%s=%s%s&%s=%s",
                        CREATIVES_API_URL,
                        "entity",
                        entityId,
                        locationStr,
                        "vnd.nant.descriptor.accept",
                        descriptorsBuilder.toString());
        // This constructor takes the URL plus the entity id and the descriptor string as separate
        // arguments, unlike the GET requests built elsewhere in this class.
        final Request request = new Request(
                methodURL,
                entityId,
                descriptorsBuilder.toString(),
                listener).setAuthentication(authentication);

        return requestQueue.add(request);
    }

    public Request recognizeImage(final byte[] buffer, boolean includeDetails, boolean searchPublic, ResponseListener listener) {
        final StringBuilder builder = new StringBuilder();
        builder.append(REC_API_URL).append('/').append("image");
        // Both flags give ?include=entity&searchPublic=true, one flag gives only its own parameter
        // after '?', and neither leaves the URL ending in /image with no '?'.
        if (includeDetails || searchPublic) builder.append('?');
        if (includeDetails) {
            builder.append("include=entity");
        }
        if (includeDetails && searchPublic) builder.append('&');
        if (searchPublic) {
            builder.append("searchPublic=true");
        }

        // The image bytes are passed into the request together with the URL.
        final Request request = new Request(builder.toString(), buffer, listener).setAuthentication(authentication);

        return requestQueue.add(request);
    }

    public Request recognizeCode(final String text /* decoded */,
                                 final String type /* code type */,
                                 boolean includeDetails,
                                 boolean searchPublic,
                                 ResponseListener listener) {
        // Code text and type are URL-encoded with Uri.encode, and the flags always follow with '&'
        // because the query already starts with code.
        final String methodURL = REC_API_URL
                + '/'
                + "barcode"
                + "?code="
                + Uri.encode(text)
                + "&type="
                + Uri.encode(type)
                + (includeDetails ? "&include=entity" : "")
                + (searchPublic ? "&searchPublic=true" : "");

        final Request request = new Request(
                Request.Method.GET,
                methodURL,
                null,
                listener).setAuthentication(authentication);

        return requestQueue.add(request);
    }

    public void getConnection(final String url, final ResponseListener listener) {
        // The request is queued but not returned, so callers cannot later pass it to cancel.
        final Request request = new Request(url, listener).setAuthentication(authentication);

        requestQueue.add(request);
    }

    public void cancel(final Request request) {
        // Does nothing after shutdownQueue or before the first successful authenticate.
        if (requestQueue != null) requestQueue.cancel(request);
    }

    public void cancel(final List<Request> requests) {
        // Each request is cancelled in turn through the single-request overload.
        for (final Request request : requests) cancel(request);
    }
}
