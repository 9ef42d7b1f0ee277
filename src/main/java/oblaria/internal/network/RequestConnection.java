/*
 * Runs one Request synchronously over HttpURLConnection and reports the outcome through its
 * listener. execute adds headers and a bearer Authorization header when one is needed, sends the
 * body for POST, and then sends a 2xx response to onResult. It sends an error response, a timeout
 * or an I/O failure to onError. It returns true only on a request's first 401 when the request is
 * not a token request. In that case it has already refreshed the token, and RequestDispatcher puts
 * the request back in the queue.
 */
package oblaria.internal.network;

import android.text.TextUtils;

import oblaria.internal.utils.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

final class RequestConnection {

    private static final String SOCKET_TIMEOUT_EXCEPTION = "java.net.SocketTimeoutException: failed to connect";
    private static final String ERROR_MSG_NOT_AVAILABLE = "Not available";

    private static final String UNKNOWN_METHOD_TYPE = "Unknown method type.";
    private static final String AUTHORIZATION = "Authorization";
    private static final String TOKEN_TYPE = "Bearer";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int AUTHENTICATION_ERROR = 401;

    /**
     * A false return means the listener has already been called, or the caller owns the returned
     * connection.
     */
    boolean execute(Request request) {
        String url = request.getUrl();
        Logger.d("Request url to execute: " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            boolean validRequest = addHeaders(request, connection);
            // A request with no Authentication or no token fails here with a synthetic 401, and no
            // network call is made.
            if (!validRequest) {
                request.listener.onError(request, new ResponseError(AUTHENTICATION_ERROR, "Authentication Failed."));
                return false;
            }
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            setRequestParam(connection, request);
            int responseCode = connection.getResponseCode();
            // Integer division buckets the code by its hundreds, so 204 / 100 == 2 counts as
            // success and 302 / 100 == 3 does not.
            if (responseCode / 100 == 2) {
                if (request.shouldReturnConnection()) {
                    // The connection stays open and is not disconnected. The listener owns it from
                    // here on.
                    request.listener.onResult(request, connection);
                    return false;
                } else {
                    InputStream is = connection.getInputStream();
                    String responseString = getResponseAsString(is);
                    // Token responses are kept out of the debug log.
                    if (!request.isAccessTokenRequest) {
                        Logger.d("onResult: " + responseString);
                    }
                    request.listener.onResult(request, responseString);
                }
                connection.disconnect();
            } else {
                // On a first 401 for a non-token request, refresh the token and retry once
                if (request.noOfTry++ == 0) {
                    if (!request.isAccessTokenRequest && responseCode == AUTHENTICATION_ERROR) {
                        Logger.d("Added to retry");
                        Authentication authentication = request.getAuthentication();
                        // The synchronized authenticate runs on this thread and blocks it until
                        // the new token arrives.
                        if (!authentication.isRequestingToken.get()) {
                            Logger.e("Refreshing token for retry.");
                            authentication.authenticate();
                        }
                        connection.disconnect();
                        return true;
                    }
                }
                String responseString = ERROR_MSG_NOT_AVAILABLE;
                if (connection.getErrorStream() != null) {
                    responseString = getResponseAsString(connection.getErrorStream());
                }
                Logger.d("Passing error to errorCode: " + responseCode + " errorMsg: " + responseString);
                request.listener.onError(request,
                        new ResponseError(responseCode, responseString));
                connection.disconnect();
            }
        } catch (SocketTimeoutException exception) {
            request.listener.onError(request,
                    new ResponseError(1,
                            SOCKET_TIMEOUT_EXCEPTION));
            if (connection != null) connection.disconnect();
        } catch (IOException e) {
            request.listener.onError(request,
                    new ResponseError(2, e.getMessage()));
            Logger.e(e);
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    /**
     * readLine strips line breaks, so multi-line bodies are joined with no separator. The reader
     * uses the platform default charset.
     */
    private String getResponseAsString(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String response;
        while ((response = bufferedReader.readLine()) != null) {
            sb.append(response);
        }
        bufferedReader.close();
        is.close();
        return sb.toString();
    }

    private boolean addHeaders(Request request, HttpURLConnection connection) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(request.getHeaders());
        // The request's own headers go into the map first, so an Authorization header put here
        // replaces any header with the same name.
        if (!request.isAccessTokenRequest) {
            if (request.getAuthentication() == null) return false;
            if (request.addAuthorization) {
                AccessToken accessToken = request.getAuthentication().getAccessToken();
                if (accessToken == null) return false;
                String token = accessToken.getToken();
                String type = accessToken.getType();
                // Both "bearer" and "Bearer" become "Bearer". For example, type "bearer" and token
                // "abc" give "Bearer abc". Other type strings are passed through unchanged.
                if (TextUtils.equals("bearer", type) || TextUtils.equals(TOKEN_TYPE, type)) {
                    type = TOKEN_TYPE;
                }
                String auth = type + " " + token;
                Logger.d("auth type: " + type);
                map.put(AUTHORIZATION, auth);
            }
        }
        for (String headerName : map.keySet()) {
            connection.addRequestProperty(headerName, map.get(headerName));
        }
        return true;
    }

    private void setRequestParam(HttpURLConnection connection, Request request) throws
            IOException {
        switch (request.getMethod()) {
            case Request.Method.GET:
                connection.setRequestMethod("GET");
                break;
            case Request.Method.POST:
                connection.setRequestMethod("POST");
                addBodyIfExists(connection, request);
                break;
            default:
                // This is not an IOException, so execute does not catch it and it reaches the
                // dispatcher thread.
                throw new IllegalStateException(UNKNOWN_METHOD_TYPE);
        }
    }

    private void addBodyIfExists(HttpURLConnection connection, Request request)
            throws IOException {
        byte[] body = request.getBody();
        if (body != null) {
            // setDoOutput must be called before getOutputStream, or the connection cannot send a
            // body.
            connection.setDoOutput(true);
            if (!request.getBodyContentType().equalsIgnoreCase("")) {
                connection.addRequestProperty("Content-Type", request.getBodyContentType());
            }
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(body);
            out.close();
        }
    }

}
