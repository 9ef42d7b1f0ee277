/*
 * Runs a continuous barcode scan on a live camera preview through a native scanner, and sends each
 * decoded code to the platform client. start, stop and isStarted call static native methods, so
 * the scan state is held natively and shared by every BarcodeScanner instance. Decoded codes
 * arrive in onScanned with an integer symbology code, which Symbology turns into the name sent
 * with the request. An AtomicBoolean allows one request at a time: codes reported while a request
 * is pending are dropped. Results and errors are passed on without stopping the scan.
 */
package oblaria.internal.recognition;

import android.text.TextUtils;

import oblaria.api.Camera;
import oblaria.api.recognition.ContinuousRecognizer;
import oblaria.api.recognition.Recognizer;
import oblaria.api.recognition.Source;
import oblaria.internal.Loader;
import oblaria.internal.PlatformClient;
import oblaria.internal.network.Request;
import oblaria.internal.network.ResponseError;
import oblaria.internal.network.ResponseListener;
import oblaria.internal.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BarcodeScanner extends ContinuousRecognizer {

    private final AtomicBoolean processing = new AtomicBoolean(false);

    static {
        // A Loader is constructed once, at class initialization, before any instance exists or any
        // Native method is reached through this class.
        new Loader();
    }

    public BarcodeScanner(final PlatformClient client, final Source source, final boolean details, final boolean isPublic) {
        super(Type.Barcode, client, source, details, isPublic);
        final Camera camera = source.getCamera();
        // Only a camera source is accepted: it must have no text and no buffer, and the camera
        // must be connected and already previewing.
        verify(Recognizer.RecognizerException.Condition.SourceIsNotSupported,
                TextUtils.isEmpty(source.getText()) && source.getBuffer() == null);
        verify(Recognizer.RecognizerException.Condition.SourceIsInvalid,
                camera != null && camera.isConnected() && camera.isPreviewing());
    }

    public void start() {
        Logger.d(getClass().getSimpleName());
        // Starting twice is rejected. Because isStarted reads shared native state, this check also
        // fails if another instance has already started the scanner.
        verify(Recognizer.RecognizerException.Condition.SourceIsInvalid, !isStarted());
        BarcodeScanner.Native.start(this);
        super.start();
    }

    public void stop() {
        Logger.d(getClass().getSimpleName());
        // The guard means stop on an idle scanner neither calls into native code nor stops the
        // base recognizer a second time.
        if (isStarted()) {
            BarcodeScanner.Native.stop();
            super.stop();
        }
    }

    boolean isStarted() {
        return BarcodeScanner.Native.isStarted();
    }

    /**
     * synchronized makes the check and the set of processing a single step, so two codes that
     * arrive together cannot both start a request.
     */
    protected synchronized void onScanned(final String decoded, final int symbology) {
        Logger.d("%d: %s", symbology, decoded);
        if (processing.get()) {
            Logger.i("Skip");
            return;
        }

        processing.set(true);

        addRequest(
           client.recognizeCode(
              decoded,
              Symbology.from(symbology).toString(),
              includeDetails,
              searchPublic,
              new ResponseListener() {
                 @Override
                 public void onResult(final Request request, final String result) {
                    Logger.d(result);
                    setResult(result);
                    removeRequest(request);
                    // The flag is cleared only after the result has been handed on. The first code
                    // reported after this point starts a new request.
                    processing.set(false);
                 }

                 @Override
                 public void onError(final Request request, final ResponseError responseError) {
                    Logger.d(responseError.getMessage());
                    setError(new oblaria.api.Error(responseError.getCode(), responseError.getMessage()));
                    removeRequest(request);
                    processing.set(false);
                 }
              }
           )
        );
    }

    final static class Native {
        static native void start(final BarcodeScanner scanner);

        static native void stop();

        static native boolean isStarted();
    }

    /**
     * Maps the integer code reported with each scan to the symbology name sent to the server. Gtin
     * covers four codes, and every other entry covers one.
     */
    enum Symbology {
        Gtin("gtin", new int[]{512, 1024, 2048, 4096}),
        Code39("code39", 8192),
        Code93("code93", 16384),
        Code128("code128", 32768),
        Qr("qr", 65536),
        Codabar("codabar", 131072);

        private final String text;
        final int[] codes;

        Symbology(final String value, final int[] codes) {
            this.text = value;
            this.codes = codes;
        }

        Symbology(final String value, final int code) {
            this.text = value;
            this.codes = new int[]{code};
        }

        /**
         * Searches values() in declaration order. For example, 1024 returns Gtin and 65536 returns
         * Qr. A code that matches no entry, such as 3, logs a warning and falls back to Gtin
         * instead of failing.
         */
        static Symbology from(final int code) {
            for (Symbology symbology : Symbology.values()) {
                for (int i = 0; i < symbology.codes.length; i++) {
                    if (symbology.codes[i] == code) {
                        Logger.d("%d -> %s", code, symbology.toString());
                        return symbology;
                    }
                }
            }
            Logger.w("Can't find associated value for %d", code);
            return Gtin;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
