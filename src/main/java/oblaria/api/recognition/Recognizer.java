/*
 * Abstract base for recognizers that send a Source to the platform through a PlatformClient and
 * hand the outcome to listeners. Its protected methods let a subclass call start, register each
 * network Request with addRequest and drop it with removeRequest. The subclass then passes the raw
 * response text to setResult or a failure to setError, and stop cancels whatever requests are
 * still registered. setResult also picks the best-scoring result and reports it as an analytics
 * event through the same client, while the timestamps set by start and stop drive getDuration.
 */
package oblaria.api.recognition;

import android.text.TextUtils;

import oblaria.api.model.Recognition;
import oblaria.internal.PlatformClient;
import oblaria.internal.network.Request;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Recognizer {
    public interface OnRecognitionListener {

        void onRecognition(Recognizer recognizer, RecognitionResponse response);
    }

    public interface OnRecognitionErrorListener {

        void onRecognitionError(Recognizer recognizer, oblaria.api.Error error);
    }

    /**
     * Each constant carries the method string "image" or "barcode"; those constants are declared
     * further down but are compile-time String constants, so referring to them here is allowed.
     */
    public enum Type {
        Barcode(METHOD_BARCODE),
        Image(METHOD_IMAGE);

        private final String method;

        Type(final String method) {
            this.method = method;
        }

        public String getMethod() {
            return method;
        }
    }

    /**
     * Exception class for {@link Recognizer} errors.
     * Use {@link Condition} enumeration to distinct exception reason.
     */
    public static final class RecognizerException extends RuntimeException {

        /**
         * The message of each condition becomes the exception message, and the exception's private
         * constructor means only Recognizer code, such as the constructor and verify, can create
         * one.
         */
        public enum Condition {
            PlatformClientIsNull("Internal error"),
            SourceIsInvalid("Recognition source is invalid"),
            SourceIsNotSupported("Recognition source is not supported by recognizer"),
            SourceIsUnknown("No recognition source specified");

            final String message;

            Condition(final String message) {
                this.message = message;
            }
        }

        private RecognizerException(final Condition condition) {
            super(condition.message);
        }
    }

    private final Type type;
    private final UUID id;

    /**
     * Checked non-null by the constructor; session id, client id, analytics reporting and request
     * cancelling all go through it.
     */
    protected PlatformClient client;
    Source source;
    /**
     * Copy-on-write list of in-flight requests, so the iteration inside client.cancel works on a
     * snapshot and concurrent adds or removes do not throw.
     */
    final List<Request> requests;
    /**
     * Zero means not set: start zeroes the stop time, and getDuration treats a zero start as never
     * started.
     */
    private long timestampStart;
    private long timestampStop;

    OnRecognitionListener onRecognitionListener;
    OnRecognitionErrorListener onRecognitionErrorListener;

    protected boolean searchPublic;
    protected boolean includeDetails;

    private static final String METHOD_IMAGE = "image";
    private static final String METHOD_BARCODE = "barcode";


    /**
     * Type is not checked; a null client or source throws RecognizerException after id and
     * requests are assigned but before any other field.
     */
    protected Recognizer(final Type type, final PlatformClient client, final Source source, boolean includeDetails, boolean searchPublic) {
        this.id = Utils.getRandomUDID();
        this.requests = new CopyOnWriteArrayList<Request>();

        if (client == null) throw new RecognizerException(RecognizerException.Condition.PlatformClientIsNull);
        if (source == null) throw new RecognizerException(RecognizerException.Condition.SourceIsInvalid);
        this.type = type;
        this.client = client;
        this.source = source;
        this.includeDetails = includeDetails;
        this.searchPublic = searchPublic;
        timestampStart = timestampStop = 0;
    }

    /**
     * The raw response is parsed once, and the same RecognitionResponse is both scanned for the
     * best match and given to the listener.
     */
    protected void setResult(final String response) {
        Logger.i(response);

        final RecognitionResponse recognitionResponse = RecognitionResponse.fromJson(client, response);

        // Only scores strictly above zero of results with an entity count, and on a tie the first
        // result keeps the match. For scores 0.4, 0.7, 0.7 the first 0.7 wins. An empty result list
        // leaves maxScore at 0, so nothing is reported.
        float maxScore = 0.0f;
        String bestMatch = "";

        for (Recognition result : recognitionResponse.getResults())
            if (result.getScore() > maxScore && result.getEntity() != null) {
                maxScore = result.getScore();
                bestMatch = result.getEntity().getId();
            }

        // An analytics event goes out only when some result with an entity scored above zero and
        // that entity has a non-empty id; it records the best id, the score and the total result
        // count, marked as not local.
        if (maxScore > 0.0f && !TextUtils.isEmpty(bestMatch))
            client.report(new oblaria.internal.analytics.Recognition(type).setBestMatch(bestMatch).setBestScore(maxScore).setResults(recognitionResponse.getResults().size()).setLocal(false));

        // Delivery is skipped when no listener is set; otherwise the callback is handed to
        // Utils.runOnUiThread rather than invoked directly.
        if (onRecognitionListener != null) {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRecognitionListener.onRecognition(Recognizer.this, recognitionResponse);
                }
            });
        }
    }

    protected void setError(final oblaria.api.Error error) {
        // A null error is logged as "invalid error" but is still passed on as null to the error
        // listener.
        Logger.i(error != null ? error.toString() : "invalid error");

        if (onRecognitionErrorListener != null) {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRecognitionErrorListener.onRecognitionError(Recognizer.this, error);
                }
            });
        }
    }

    public void setOnRecognitionListener(OnRecognitionListener onRecognitionListener) {
        this.onRecognitionListener = onRecognitionListener;
    }

    public void setOnRecognitionErrorListener(OnRecognitionErrorListener onRecognitionErrorListener) {
        this.onRecognitionErrorListener = onRecognitionErrorListener;
    }

    protected void start() {
        Logger.i(getClass().getSimpleName());
        // Restarting clears the stop time, so getDuration measures from this new start until the
        // next stop.
        timestampStart = System.currentTimeMillis();
        timestampStop = 0;
    }

    protected void stop() {
        Logger.i(getClass().getSimpleName());
        // Registered requests are cancelled and the list cleared before the stop time is taken.
        cancelRequests();
        timestampStop = System.currentTimeMillis();
    }

    /**
     * Before start this is the epoch, because timestampStart stays 0.
     */
    public Date getStartTime() {
        return new Date(timestampStart);
    }

    public Date getStopTime() {
        return new Date(timestampStop);
    }

    /**
     * Example: start at 1000 ms and stop at 1500 ms gives 500; started but not yet stopped gives
     * the time elapsed so far; never started gives 0 even if stop was called.
     */
    public long getDuration() {
        if (timestampStart == 0) {
            return 0;
        }
        else if (timestampStop == 0) {
            return System.currentTimeMillis() - timestampStart;
        }
        else {
            return timestampStop - timestampStart;
        }
    }

    /**
     * This is the client's id, shared by every recognizer built on that client, unlike getId,
     * which returns this recognizer's own random id.
     */
    public UUID getSessionId() {
        return client.getId();
    }

    public String getClientId() {
        return client.getClientId();
    }

    protected void addRequest(final Request request) {
        // Null requests and requests already in the list (compared with equals) are ignored.
        if (request == null || requests.contains(request)) return;
        requests.add(request);
    }

    protected void removeRequest(final Request request) {
        if (request == null) return;
        // Removing a request that is not in the list only produces a warning.
        if (!requests.remove(request))
            Logger.w("Can't remove request");
    }

    @SuppressWarnings("all")
    public UUID getId() {
        return id;
    }

    private void cancelRequests() {
        client.cancel(requests);
        requests.clear();
    }

    /**
     * Verify required recognition requirements.
     * If any required condition is not reached, raises {@link RecognizerException} with appropriate
     * reason code.
     *
     * @param condition error condition to be verified.
     * @param statement boolean statement used as if-statement for {@code condition}.
     * @throws RecognizerException runtime exception with appropriate reason
     */
    protected void verify(final RecognizerException.Condition condition, boolean statement) throws RecognizerException {
        // A false statement means the condition is hit: it is logged at error level and thrown
        // with the condition's message, while a true statement only logs at debug level.
        if (!statement) {
            Logger.e("Condition %s reached.", condition.toString());
            throw new RecognizerException(condition);
        }
        else
            Logger.d("Condition %s is not reached.", condition.toString());
    }
}
