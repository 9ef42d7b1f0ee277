package oblaria.api;

import android.content.Context;
import android.text.TextUtils;

import id.analytics.api.event.AppStart;
import id.analytics.api.event.AppStop;
import id.analytics.api.event.Event;

import oblaria.api.Engine.EngineException.Condition;
import oblaria.api.recognition.ContinuousRecognizer;
import oblaria.api.recognition.Recognizer;
import oblaria.api.recognition.Source;
import oblaria.internal.PlatformClient;
import oblaria.internal.network.ResponseError;
import oblaria.internal.recognition.BarcodeQuery;
import oblaria.internal.recognition.BarcodeScanner;
import oblaria.internal.recognition.ImageQuery;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.util.UUID;

import static oblaria.api.Engine.EngineException.Condition.AuthCredentialsError;
import static oblaria.api.Engine.EngineException.Condition.ContextError;

/**
 * Platform engine that manages the recognizers
 */
public final class Engine {

    /**
     * Interface definition for a callback to be invoked when Engine creation is complete.
     */
    public interface OnCreateListener {
        /**
         * @param engine reference to newly created engine
         */
        void onCreate(final Engine engine);
    }

    /**
     * Interface definition for a callback to be invoked when an error occurs while Engine initialization occurs.
     */
    public interface OnErrorListener {
        /**
         * @param error object that provides error details
         */
        void onError(final Error error);
    }

    /**
     * SDK static properties
     */
    @SuppressWarnings("WeakerAccess")
    public static class SDK {

        // version
        static final int    VERSION_MAJOR   = 1;
        static final int    VERSION_MINOR   = 2;
        static final int    VERSION_MICRO   = 0;
        static final int    VERSION_CODE    = 4;

        private static final String VERSION_FORMAT = "%d.%d.%d.%d";

        public static final String VERSION = String.format(
                VERSION_FORMAT,
                VERSION_MAJOR,
                VERSION_MINOR,
                VERSION_MICRO,
                VERSION_CODE);
    }

    /**
     * Exception class for Engine class
     */
    public static class EngineException extends RuntimeException {

        enum Condition {
            AuthCredentialsError            ("Authentication credentials are invalid"),
            ContextError                    ("Context is invalid");

            final String message;

            Condition(final String message) {
                this.message = message;
            }
        }

        private EngineException(final Condition condition) {
            super(condition.message);
        }
    }

    private final Context           context;
    private PlatformClient          client;

    /**
     * Main Engine constructor.
     *
     * @param context used to get configuration files
     * @param id application id configured on console
     * @param secret secret key configured on console
     * @param onCreateListener listener for success case
     * @param onErrorListener listener for failure case
     */
    private Engine(
            Context context,
            String id,
            String secret,
            OnCreateListener onCreateListener,
            final OnErrorListener onErrorListener) {

        // Runs on the worker thread started by create(), so the blocking authenticate() call below
        // stays off the caller's thread.
        Logger.i("(%s)", id);

        this.context = context;

        final PlatformClient client = PlatformClient.instance(context, id, secret);
        // The client is set before authenticating so that report() at the end of this constructor
        // finds it.
        setClient(client);

        final boolean isAuthenticated = client.authenticate();

        // Both outcomes are delivered on the UI thread. Either listener may be null, and then that
        // outcome is dropped. The new Engine is handed out only through onCreate.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated) {
                    if (onCreateListener != null)
                        onCreateListener.onCreate(Engine.this);
                } else {
                    if (onErrorListener != null) {
                        // Code and message come from the client's error after a failed
                        // authentication.
                        final ResponseError authenticationError = client.getError();
                        onErrorListener.onError(new Error(authenticationError.getCode(), authenticationError.getMessage()));
                    }
                }
            }
        });

        // AppStart is reported whether or not authentication succeeded, after the callback has
        // been posted.
        report(new AppStart());
    }

    /**
     * Creates the Engine asynchronously
     *
     * @param context used to get configuration files
     * @param id application id configured on console
     * @param secret secret key configured on console
     * @param onCreateListener listener for success case
     * @param onErrorListener listener for failure case
     */
    public static void create(
            final Context context,
            final String id,
            final String secret,
            final OnCreateListener onCreateListener,
            final OnErrorListener onErrorListener) {

        // These checks run on the caller's thread and throw EngineException synchronously. A null
        // or empty id or secret gives AuthCredentialsError. Everything after this happens on a new
        // thread and reports only through the listeners.
        verify(ContextError, context != null);
        verify(AuthCredentialsError, !TextUtils.isEmpty(id));
        verify(AuthCredentialsError, !TextUtils.isEmpty(secret));

        new Thread(new Runnable() {
            @Override
            public void run() {
                //noinspection ResultOfObjectAllocationIgnored
                new Engine(context, id, secret, onCreateListener, onErrorListener);
            }
        }).start();
    }

    /**
     * Runs only when the garbage collector reclaims this Engine; the stop event is reported and
     * the client's queue is shut down then.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        report(new AppStop());

        if (client != null) {
            client.shutdownQueue();
            client = null;
        }
    }

    /**
     * Sends analytics data to id analytics backend
     *
     * @param event analytics event that's being sent
     *
     * @return true if event has reported otherwise false
     */
    public boolean report(final Event event) {
        // Returns false, without throwing, when there is no client.
        return client != null && client.report(event);
    }

    /**
     * Returns the unique ID indicating current session.
     *
     * @return unique ID indicating current session.
     */
    public UUID getSessionId() {
        // Reads the client without a null check.
        return client.getId();
    }

    /**
     * Returns the unique ID indicating current application.
     *
     * @return unique ID indicating current application.
     */
    public String getClientId() {
        return client.getClientId();
    }

    /**
     * Returns the context assigned for this Engine instance.
     *
     * @return assigned context
     */
    public Context getContext() {
        return context;
    }

    Engine setClient(final PlatformClient client) {
        this.client = client;
        return this;
    }

    PlatformClient getClient() {
        return client;
    }

    /**
     * Method that starts recognition process with given inputs,
     * returns a {@link Recognizer} instance which can be used to track states
     *
     * @param recognizerType type of recognition
     * @param source source of input that's being used
     *
     * @return a {@link Recognizer} instance which reflect states
     */
    public Recognizer recognize(
            final Recognizer.Type recognizerType,
            final Source source) {

        // Defaults: details are fetched, public indexes are not searched.
        return recognize(recognizerType, source, true, false);
    }

    /**
     * Method that starts recognition process with given inputs,
     * returns a {@link Recognizer} instance which can be used to track states
     *
     * @param recognizerType type of recognition
     * @param source source of input that's being used
     * @param fetchDetails fetch details automatically if match found
     *
     * @return a {@link Recognizer} instance which reflect states
     */
    public Recognizer recognize(
            final Recognizer.Type recognizerType,
            final Source source,
            final boolean fetchDetails) {

        return recognize(recognizerType, source, fetchDetails, false);
    }

    /**
     * Method that starts recognition process with given inputs,
     * returns a {@link Recognizer} instance which can be used to track states
     *
     * @param recognizerType type of recognition
     * @param source source of input that's being used
     * @param fetchDetails fetch details automatically if match found
     * @param searchPublicIndexes activate this if you want to search public index and public barcodes
     *
     * @return a {@link Recognizer} instance which reflect states
     */
    public Recognizer recognize(
            final Recognizer.Type recognizerType,
            final Source source,
            final boolean fetchDetails,
            final boolean searchPublicIndexes) {

        // Barcode and Image queries are started before being returned. Any other type logs a
        // warning and returns null.
        Logger.i(recognizerType.toString());

        switch (recognizerType) {
            case Barcode: {
                final BarcodeQuery result = new BarcodeQuery(client, source, fetchDetails, searchPublicIndexes);
                result.start();
                return result;
            }

            case Image: {
                final ImageQuery result = new ImageQuery(client, source, fetchDetails, searchPublicIndexes);
                result.start();
                return result;
            }

            default: {
                Logger.w("Unknown recognizer type: %s", recognizerType.toString());
                break;
            }
        }

        return null;
    }

    /**
     * Method that starts continuous recognition process with given inputs,
     * returns a {@link ContinuousRecognizer} instance which can be used to track states
     *
     * @param recognizerType type of recognition
     * @param source source of input that's being used
     *
     * @return a {@link ContinuousRecognizer} instance which reflect states
     */
    public ContinuousRecognizer recognizeContinuously(
            final Recognizer.Type recognizerType,
            final Source source) {

        return recognizeContinuously(recognizerType, source, true, false);
    }

    /**
     * Method that starts continuous recognition process with given inputs,
     * returns a {@link ContinuousRecognizer} instance which can be used to track states
     *
     * @param recognizerType type of recognition
     * @param source source of input that's being used
     * @param fetchDetails fetch details automatically if match found
     *
     * @return a {@link ContinuousRecognizer} instance which reflects states
     */
    public ContinuousRecognizer recognizeContinuously(
            final Recognizer.Type recognizerType,
            final Source source,
            final boolean fetchDetails) {

        return recognizeContinuously(recognizerType, source, fetchDetails, false);
    }

    /**
     * Method that starts continuous recognition process with given inputs,
     * returns a {@link ContinuousRecognizer} instance which can be used to track states
     *
     * @param recognizerType type of recognition
     * @param source source of input that's being used
     * @param fetchDetails fetch details automatically if match found
     * @param searchPublicIndexes activate this if you want to search public index and public barcodes
     *
     * @return a {@link ContinuousRecognizer} instance which reflect states
     */
    public ContinuousRecognizer recognizeContinuously(
            final Recognizer.Type recognizerType,
            final Source source,
            final boolean fetchDetails,
            final boolean searchPublicIndexes) {

        // Only Barcode is supported, and the BarcodeScanner is returned without start() being
        // called here. Other types return null.
        Logger.i(recognizerType.toString());

        switch (recognizerType) {
            case Barcode: {
                return new BarcodeScanner(client, source, fetchDetails, searchPublicIndexes);
            }

            default: {
                Logger.w("Unknown/unsupported recognizer type: %s", recognizerType.toString());
                break;
            }
        }

        return null;
    }

    /**
     * When statement is false, throws an EngineException carrying the condition's message. Both
     * outcomes are logged.
     */
    static void verify(final Condition condition, boolean statement) {
        if (!statement) {
            Logger.e("Condition %s reached.", condition.toString());
            throw new EngineException(condition);
        }

        Logger.d("Condition %s is not reached.", condition.toString());
    }
}
