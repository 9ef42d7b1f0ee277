/*
 * Sends one already-decoded barcode text to the platform client and reports a single outcome. The
 * constructor accepts only a text source and keeps its text. start issues one recognizeCode
 * request, and the listener stops the recognizer before passing on the result or the error.
 */
package oblaria.internal.recognition;

import android.text.TextUtils;

import oblaria.api.recognition.Recognizer;
import oblaria.api.recognition.Source;
import oblaria.internal.PlatformClient;
import oblaria.internal.network.Request;
import oblaria.internal.network.ResponseError;
import oblaria.internal.network.ResponseListener;
import oblaria.internal.utils.Logger;

public final class BarcodeQuery extends Recognizer {

    private final String decoded;

    public BarcodeQuery(final PlatformClient client, final Source source, final boolean details, final boolean isPublic) {
        super(Type.Barcode, client, source, details, isPublic);

        final String text = source.getText();

        // A text-only source is required: the first check covers a buffer or camera being set, the
        // second a null or empty text.
        verify(Recognizer.RecognizerException.Condition.SourceIsNotSupported,
                source.getBuffer() == null && source.getCamera() == null);
        verify(Recognizer.RecognizerException.Condition.SourceIsUnknown, !TextUtils.isEmpty(text));

        decoded = text;

        Logger.i(decoded);
    }

    @Override
    public void start() {
        super.start();

        addRequest(
           client.recognizeCode(
              decoded,
              BarcodeScanner.Symbology.Code128.toString(),
              includeDetails,
              searchPublic,
              new ResponseListener() {
                 @Override
                 public void onResult(final Request request, final String result) {
                    Logger.d(result);
                    // Only one request is made per start, so the recognizer is stopped as soon as
                    // it answers; the error path does the same.
                    stop();
                    setResult(result);
                    removeRequest(request);
                 }

                 @Override
                 public void onError(final Request request, final ResponseError responseError) {
                    Logger.d(responseError.toString());
                    stop();
                    setError(new oblaria.api.Error(responseError.getCode(), responseError.getMessage()));
                    removeRequest(request);
                 }
              }
           )
        );
    }
}
