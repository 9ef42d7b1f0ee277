/*
 * Holds the input for one recognition: a camera, a text string or a byte buffer, whichever
 * constructor was used, with the other two left null. The Image subclass turns a Bitmap, an
 * InputStream or a Uri into bytes through the Utils helpers and stores them as the buffer, so for
 * an Image only getBuffer returns a value.
 */
package oblaria.api.recognition;

import android.graphics.Bitmap;
import android.net.Uri;

import oblaria.api.Camera;
import oblaria.internal.utils.Utils;

import java.io.InputStream;

/**
 * Represents visual or textual information
 * to be used for recognition.
 */
public class Source {
    private Camera camera;
    private String text;
    private byte[] buffer;

    /**
     * Image data source class.
     */
    public static final class Image extends Source {
        public Image(final Bitmap bitmap) {
            super(Utils.BitmapUtils.toByteArray(bitmap));
        }

        public Image(final InputStream stream) {
            super(Utils.StreamUtils.toByteArray(stream));
        }

        public Image(Uri uri) {
            super(Utils.UriUtils.toByteArray(uri));
        }
    }

    public Source(final Camera camera) {
        this.camera = camera;
    }

    public Source(final String text) {
        this.text = text;
    }

    public Source(final byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public Camera getCamera() {
        return camera;
    }

    public String getText() { return text;}
}
