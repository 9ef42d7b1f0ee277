package stub.engine;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import oblaria.api.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native engine's camera device (oblaria.api.Camera$Native), as a Robolectric
 * shadow: it keeps the device's state and calls back into the Camera as the native side does. It
 * "sees" the picture file named by the system property stub.camera.image, read at each frame.
 * Back (0) and front (1) cameras exist; the torch is on the back one only; the back camera has
 * every focus mode, the front one Fixed only; zoom runs from 1.0 to 4.0.
 */
@Implements(className = "oblaria.api.Camera$Native", isInAndroidSdk = false)
public class ShadowCameraNative {

    public static final String IMAGE_PROPERTY = "stub.camera.image";

    private static volatile Camera camera;
    private static volatile boolean open;
    private static volatile boolean started;
    private static volatile int facing;
    private static volatile boolean torch;
    private static volatile int focus;
    private static volatile float zoom = 1.0f;
    /** For each byte of a pixel, the shift of its channel in an ARGB int; probed once. */
    private static volatile int[] byteOrder;

    /** The picture the camera sees while previewing, or null. */
    public static BufferedImage picture() {
        final String path = System.getProperty(IMAGE_PROPERTY);
        if (!started || path == null) return null;
        try {
            return ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    private static void relay(final String name) {
        if (camera != null) ReflectionHelpers.callInstanceMethod(camera, name);
    }

    @Implementation
    protected static boolean setCameraObject(final Camera object) {
        camera = object;
        return true;
    }

    @Implementation
    protected static boolean checkCameraPermissions() {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Implementation
    protected static boolean open(final int value) {
        if (!isFacingSupported(value)) return false;
        facing = value;
        torch = false;
        focus = 0;
        zoom = 1.0f;
        open = true;
        relay("onOpened");
        return true;
    }

    @Implementation
    protected static boolean close() {
        if (!open) return false;
        if (started) {
            started = false;
            relay("onStoppedPreviewing");
        }
        open = torch = false;
        relay("onReleased");
        return true;
    }

    @Implementation
    protected static boolean isOpen() {
        return open;
    }

    @Implementation
    protected static boolean start(final long nativeViewHandle) {
        if (!open || nativeViewHandle == 0) return false;
        started = true;
        relay("onStartedPreviewing");
        if (camera != null && camera.getPreview() != null) ShadowOverlayNative.onPreviewStarted(camera.getPreview());
        return true;
    }

    @Implementation
    protected static boolean stop() {
        if (!started) return false;
        started = false;
        relay("onStoppedPreviewing");
        return true;
    }

    @Implementation
    protected static boolean isStarted() {
        return started;
    }

    @Implementation
    protected static boolean hasTorch() {
        return open && facing == 0;
    }

    @Implementation
    protected static boolean isTorchOn() {
        return torch;
    }

    @Implementation
    protected static boolean turnTorch(final boolean on) {
        if (!hasTorch()) return false;
        torch = on;
        return true;
    }

    @Implementation
    protected static int getFocus() {
        return focus;
    }

    @Implementation
    protected static boolean setFocus(final int value) {
        if (!isFocusSupported(value)) return false;
        focus = value;
        return true;
    }

    @Implementation
    protected static boolean isFocusSupported(final int value) {
        return open && (value == 0 || (facing == 0 && value > 0 && value <= 4));
    }

    @Implementation
    protected static float getZoom() {
        return zoom;
    }

    @Implementation
    protected static boolean setZoom(final float value) {
        if (!open || value < 1.0f || value > 4.0f) return false;
        zoom = value;
        return true;
    }

    @Implementation
    protected static boolean hasZoom() {
        return open;
    }

    @Implementation
    protected static int getFacing() {
        return facing;
    }

    @Implementation
    protected static boolean setFacing(final int value) {
        if (!isFacingSupported(value)) return false;
        if (value != 0) {
            torch = false;
            focus = 0;
        }
        facing = value;
        return true;
    }

    @Implementation
    protected static boolean isFacingSupported(final int value) {
        return value == 0 || value == 1;
    }

    /**
     * The picture as a sensor delivers it: turned 90 degrees counter-clockwise, as ARGB_8888
     * bytes in the order that Bitmap.copyPixelsFromBuffer reads on this host.
     */
    @Implementation
    protected static byte[] getFrame(final int index, final int[] size) {
        final BufferedImage picture = picture();
        if (picture == null) return null;
        final int width = picture.getHeight();
        final int height = picture.getWidth();
        if (byteOrder == null) byteOrder = probeByteOrder();
        final int[] order = byteOrder;
        final byte[] frame = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int argb = picture.getRGB(picture.getWidth() - 1 - y, x) | 0xff000000;
                final int at = (y * width + x) * 4;
                for (int i = 0; i < 4; i++) {
                    frame[at + i] = (byte) (argb >>> order[i]);
                }
            }
        }
        size[0] = width;
        size[1] = height;
        return frame;
    }

    /** Writes one known pixel to a bitmap and reads back the order of its bytes. */
    private static int[] probeByteOrder() {
        final Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, 0xff102030);
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(buffer);
        final int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            switch (buffer.get(i) & 0xff) {
                case 0xff: order[i] = 24; break;
                case 0x10: order[i] = 16; break;
                case 0x20: order[i] = 8; break;
                default: order[i] = 0; break;
            }
        }
        return order;
    }
}
