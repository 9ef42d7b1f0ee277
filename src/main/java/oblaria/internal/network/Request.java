/*
 * Describes one HTTP call for RequestConnection: the method, URL, headers, body, content type and
 * the listener that receives the result. The constructors choose the mode: a form-encoded
 * parameter map, a GET that hands back the raw connection without an Authorization header, a GET
 * with Accept and Referer headers, or a POST of raw bytes. Ordering in the PriorityBlockingQueue
 * is by priority, then by the sequence that RequestQueue.add stamps, so token requests run first
 * and the rest run first-in, first-out.
 */
package oblaria.internal.network;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class Request implements Comparable<Request> {

    private static final String OCTET_STREAM = "application/octet-stream";
    private static final String FORM_URL_ENCODE = "application/x-www-form-urlencoded; charset=";
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    enum Priority {
        NORMAL,
        IMMEDIATE
    }

    public interface Method {
        int GET = 0;
        int POST = 1;
    }
    private static final String ENCODE_FAILURE = "Could not encode.";
    private static final String SEQUENCE_ERROR = "getSequence called before setSequence";

    /**
     * GET or POST from Method. setRequestParam throws for any other value.
     */
    private final int method;
    private final String url;
    private Integer sequence;
    private byte[] buffer;
    private Priority priority = Priority.NORMAL;
    private Map<String, String> params;
    private boolean shouldReturnConnection = false;
    private boolean isMultiPart = false;
    /**
     * Set only through assign, from a comparison with the token URL. Such requests skip the
     * Authorization header and are never retried on a 401.
     */
    boolean isAccessTokenRequest = false;
    boolean addAuthorization = true;
    private boolean addReferrerAndAccepts = false;
    private String accepts;
    private String referrer;
    /**
     * RequestConnection increments this counter on each non-2xx response and allows a retry only
     * while it is 0.
     */
    int noOfTry = 0;

    ResponseListener listener;
    private Authentication authentication;

    public Request(int method, String url, Map<String, String> params, ResponseListener listener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.params = params;
        assign(url, listener);
    }

    /**
     * This request still needs setAuthentication, because addHeaders rejects any non-token request
     * that has no Authentication, even when no Authorization header is added.
     */
    public Request(String url, ResponseListener listener) {
        this(Method.GET, url, null, listener);
        shouldReturnConnection = true;
        addAuthorization = false;
    }

    public Request(String url, String referrer, String accepts, ResponseListener listener) {
        this(Method.GET, url, null, listener);
        addReferrerAndAccepts = true;
        this.referrer = referrer;
        this.accepts = accepts;
    }

    /**
     * params stays null here; getBody returns the raw buffer instead.
     */
    public Request(String url, byte[] buffer, ResponseListener listener) {
        this.method = Method.POST;
        this.url = url;
        this.buffer = buffer;
        isMultiPart = true;
        assign(url, listener);
    }

    /**
     * Token requests get IMMEDIATE priority so a refresh runs ahead of normal requests already
     * waiting.
     */
    private void assign(String url, ResponseListener responseListener) {
        listener = responseListener;
        isAccessTokenRequest = TextUtils.equals(url, Authentication.ACCESS_TOKEN_URL);
        if (isAccessTokenRequest) priority = Priority.IMMEDIATE;
    }

    public Request setAuthentication(Authentication authentication) {
        this.authentication = authentication;
        return this;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    String getUrl() {
        return url;
    }

    int getMethod() {
        return method;
    }

    Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        if (isMultiPart) {
            headers.put("Content-Type", OCTET_STREAM);
        } else if (addReferrerAndAccepts) {
            headers.put("Accept", "application/vnd.nant.descriptor.draft;accept=" + accepts);
            headers.put("Referer", referrer);
        }
        return headers;
    }

    byte[] getBody() {
        if (isMultiPart) {
            return buffer;
        } else {
            // A null or empty map gives a null body, so addBodyIfExists sends no output for it.
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                return encodeParameters(params, getParamsEncoding());
            }
        }
        return null;
    }

    /**
     * Only a non-multipart POST that does not return its connection gets a type, for example
     * "application/x-www-form-urlencoded; charset=UTF-8". The empty string means that no
     * Content-Type is set.
     */
    String getBodyContentType() {
        return isMultiPart ? "" :
                shouldReturnConnection ? "" :
                        method == Method.POST ?
                                FORM_URL_ENCODE + getParamsEncoding() : "";
    }

    Priority getPriority() {
        return priority;
    }

    Map<String, String> getParams() {
        return params;
    }

    boolean shouldReturnConnection() {
        return shouldReturnConnection;
    }

    Request setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * Throws if the request was never added through RequestQueue.add.
     */
    final int getSequence() {
        if (sequence == null) {
            throw new IllegalStateException(SEQUENCE_ERROR);
        }
        return sequence;
    }

    String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    /**
     * Each entry becomes key=value&. For example, {grant_type=client_credentials} gives
     * "grant_type=client_credentials&". A HashMap has no fixed order, so the pairs can appear in
     * any order.
     */
    byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (Exception uee) {
            throw new RuntimeException(ENCODE_FAILURE + paramsEncoding, uee);
        }
    }

    /**
     * When priorities differ, the ordinals decide. IMMEDIATE (1) against NORMAL (0) gives 0 - 1 =
     * -1, so IMMEDIATE sorts first. When priorities are equal, the lower sequence sorts first.
     * Both sequences must already be set, as RequestQueue.add does.
     */
    @Override
    public int compareTo(Request other) {
        Priority left = this.getPriority();
        Priority right = other.getPriority();
        return left == right ? sequence.intValue() - other.sequence.intValue() : right.ordinal() - left.ordinal();
    }

}
