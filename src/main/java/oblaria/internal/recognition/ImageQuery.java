/*
 * Sends one image to the platform client for recognition and reports a single result or error. The
 * image bytes are fixed in the constructor: either a JPEG of the camera's current frame or the
 * source's buffer, and they must be non-empty. start issues one recognizeImage request, and the
 * listener stops the recognizer before passing on the outcome.
 */
package oblaria.internal.recognition;

import android.text.TextUtils;

import oblaria.api.Camera;
import oblaria.api.recognition.Recognizer;
import oblaria.api.recognition.Source;
import oblaria.internal.PlatformClient;
import oblaria.internal.network.Request;
import oblaria.internal.network.ResponseError;
import oblaria.internal.network.ResponseListener;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

public final class ImageQuery extends Recognizer {

    private final byte[] buffer;

    public ImageQuery(final PlatformClient client, final Source source, final boolean details, final boolean isPublic) {
        super(Type.Image, client, source, details, isPublic);

        verify(Recognizer.RecognizerException.Condition.SourceIsNotSupported, TextUtils.isEmpty(source.getText()));

        final Camera camera = source.getCamera();

        // When a camera is set, it is used instead of any buffer. The frame is captured here, so
        // start sends the picture taken at construction, not a later one.
        if (camera != null) {
            verify(Recognizer.RecognizerException.Condition.SourceIsInvalid,
                    camera.isConnected() && camera.isPreviewing());
            // BitmapUtils compresses the frame to JPEG at quality 30. If getFrame returns null, it
            // yields null, which the final check then rejects.
            buffer = Utils.BitmapUtils.toByteArray(camera.getFrame());
        } else {
            buffer = source.getBuffer();
        }

        // Rejects both a missing buffer and a zero-length one, for example a source that has
        // neither a camera nor a buffer.
        verify(Recognizer.RecognizerException.Condition.SourceIsInvalid, buffer != null && buffer.length != 0);
    }

    @Override
    public void start() {
        Logger.d(getClass().getSimpleName());
        super.start();

        addRequest(
           client.recognizeImage(
              buffer,
              includeDetails,
              searchPublic,
              new ResponseListener() {
                 @Override
                 public void onResult(final Request request, final String result) {
                    Logger.d(result);
                    stop();
                    setResult(result);
                    removeRequest(request);
                 }

                 @Override
                 public void onError(final Request request, final ResponseError responseError) {
                    Logger.d(responseError.getMessage());
                    stop();
                    setError(new oblaria.api.Error(responseError.getCode(), responseError.getMessage()));
                    removeRequest(request);
                 }
              }
           )
        );
    }
}
