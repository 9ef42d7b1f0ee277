/*
 * Gets a client-credentials access token and keeps the latest one for other requests to read.
 * authenticate posts the id and secret to ACCESS_TOKEN_URL through RequestConnection on the
 * calling thread, not through the queue, and waits on a latch that either callback releases. A
 * parsed response replaces accessToken. A failure keeps the old token and records the error.
 */
package oblaria.internal.network;

import oblaria.internal.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Authentication {

    /**
     * A system property can override the endpoint. Request marks a request as a token request only
     * when its URL equals this exact value.
     */
    final static String ACCESS_TOKEN_URL = System.getProperty("oblaria.identity.url", "https://identity.sdkvendor.example/identity/token");
    private static final String GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_VALUE = "client_credentials";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";

    private AccessToken accessToken;
    private final String id;
    private final String secret;
    /**
     * RequestConnection reads this flag so that a 401 retry does not start a second refresh while
     * one is running.
     */
    final AtomicBoolean isRequestingToken = new AtomicBoolean(false);
    private final AtomicBoolean authenticationSuccess = new AtomicBoolean(false);
    private ResponseError error;

    public Authentication(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    public synchronized AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Because execute runs synchronously and calls the listener before it returns, the latch is
     * normally released before await is reached.
     */
    public synchronized boolean authenticate() {
        error = null;
        final CountDownLatch latch = new CountDownLatch(1);
        isRequestingToken.set(true);
        authenticationSuccess.set(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put(GRANT_TYPE, GRANT_TYPE_VALUE);
        params.put(CLIENT_ID, id);
        params.put(CLIENT_SECRET, secret);
        new RequestConnection().execute(new Request(Request.Method.POST, ACCESS_TOKEN_URL, params, new ResponseListener() {
            @Override
            public void onResult(Request request, String result) {
                try {
                    JSONObject responseJsonObj = new JSONObject(result);
                    // optString and optLong do not throw, so missing fields give "" or 0 and still
                    // count as success. Only unparseable JSON fails.
                    String token = responseJsonObj.optString("access_token");
                    String type = responseJsonObj.optString("token_type");
                    long expiresIn = responseJsonObj.optLong("expires_in");
                    accessToken = new AccessToken(token, type, expiresIn);
                    authenticationSuccess.set(true);
                } catch (JSONException e) {
                    authenticationSuccess.set(false);
                }
                latch.countDown();
            }

            @Override
            public void onError(Request request, ResponseError error) {
                Logger.e(error.getCode() + ": " + error.getMessage());
                authenticationSuccess.set(false);
                Authentication.this.error = error;
                latch.countDown();
            }
        }));
        try {
            // If the thread is interrupted, the method returns whatever the listener has set so
            // far, which is false if it has not run.
            latch.await();
        } catch (InterruptedException e) {
            Logger.e(e);
        }
        isRequestingToken.set(false);
        return authenticationSuccess.get();
    }


    public ResponseError getError() {
        return error;
    }

}
