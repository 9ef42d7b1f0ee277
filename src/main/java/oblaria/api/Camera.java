/*
 * Wraps a camera driven through native calls, with a single shared instance created by the static
 * open methods. Most public methods delegate to the JNI bindings in Native and pass the boolean
 * result to verify, which throws a CameraException carrying the matching Condition message when
 * the result is false. The caller must open the camera before starting a preview. startPreview
 * attaches a Preview, which puts a GuiLayout inside itself and hands that layout's native view
 * handle to Native.start. Listener callbacks are forwarded through package-private hooks only when
 * a listener is set.
 */
package oblaria.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nantmobile.idrecoplugin.RecoPluginHelper;
import com.nantmobile.idrecoplugingui.GuiLayout;

import oblaria.api.Camera.CameraException.Condition;
import oblaria.internal.Loader;
import oblaria.internal.utils.Logger;

import java.nio.ByteBuffer;

import static oblaria.api.Camera.CameraException.Condition.*;

/**
 * Camera that controls camera preview
 *
 * You can instantiate this class by accessing singleton instance with: <br>
 * {@link Camera#open(android.content.Context, OnCameraStateListener)} or <br>
 * {@link Camera#open(android.content.Context, OnCameraStateListener, oblaria.api.Camera.Facing)} <br>
 * Note: In order to preview images, call {@link oblaria.api.Camera#startPreview(Preview)}
 * with previously created {@link Preview} object
 */
public final class Camera {

    static {
        //noinspection ResultOfObjectAllocationIgnored
        new Loader();
    }

    /**
     * Interface that is responsible to receive callbacks from camera
     */
    public interface OnCameraStateListener {
        /**
         * Each callback is forwarded by Camera's package-private hook of the same name, and only
         * while a listener is set.
         */
        void onOpened(final Camera camera);
        void onReleased(final Camera camera);
        void onStartedPreviewing(final Camera camera);
        void onStoppedPreviewing(final Camera camera);
    }

    /**
     * Facing directions of camera
     */
    public enum Facing {
        Back    (0),
        Front   (1);

        /**
         * Integer code passed to the native layer for this facing. from maps a code back to its
         * constant.
         */
        final int value;

        Facing(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants. An unknown code logs a warning and returns null, so
         * from(2) gives null and getFacing can return null.
         */
        static Facing from(int value) {
            for(final Facing facing : Facing.values()) {
                if(facing.value == value) {
                    Logger.d("%d -> %s", value, facing);
                    return facing;
                }
            }
            Logger.w("Can't find associated value for %d", value);
            return null;
        }
    }

    /**
     * Focus positions of camera
     */
    public enum Focus {
        Fixed       (0),
        Auto        (1),
        Continuous  (2),
        Infinity    (3),
        Macro       (4);

        final int value;

        Focus(int value) {
            this.value = value;
        }

        /**
         * Same lookup as Facing.from. For example, from(5) matches nothing and returns null, so
         * getFocus can return null.
         */
        static Focus from(int value) {
            for(final Focus focus : Focus.values()) {
                if(focus.value == value) {
                    Logger.d("%d -> %s", value, focus);
                    return focus;
                }
            }
            Logger.w("Can't find associated value for %d", value);
            return null;
        }
    }

    /**
     * Exception class for Camera class
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class CameraException extends RuntimeException {

        /**
         * Each condition's message becomes the exception message, so the thrown text identifies
         * which check failed.
         */
        enum Condition {
            CameraNullContextError            ("Null context is sent for initialization"),
            CameraOpenError                   ("Camera could not be opened"),
            CameraPreviewError                ("Camera preview is not set"),
            CameraStopPreviewError            ("Camera preview could not be stopped"),
            CameraCannotReconnect             ("Cannot reconnect to camera"),
            CameraFacingPositionError         ("Camera facing position could not be set"),
            CameraFocusError                  ("Camera focus could not be set"),
            CameraTorchError                  ("Torch could not be set on/off"),
            CameraZoomError                   ("Camera zoom could not be set"),
            CameraCaptureVideoFrameError      ("Video frame could not be captured");

            final String message;

            Condition(final String message) {
                this.message = message;
            }
        }

        /**
         * Only verify in Camera constructs these, always from a Condition.
         */
        private CameraException(final Condition condition) {
            super(condition.message);
        }
    }

    private final Context context;

    private OnCameraStateListener onCameraStateListener;

    private Preview preview;

    /**
     * The one shared instance. It is reused across open calls until a different Context object is
     * passed.
     */
    private static Camera camera;

    /**
     * The Context is handed to RecoPluginHelper, and this object is registered with Native before
     * any native open is attempted.
     */
    private Camera(final Context context) {
        this.context = context;
        RecoPluginHelper.getRecoPluginHelper().setContext(context);
        Native.setCameraObject(this);
    }

    private boolean checkCameraPermissions() {
        return Native.checkCameraPermissions();
    }

    /**
     * Throws CameraOpenError if the native open reports failure. Otherwise it returns the same
     * instance for chaining.
     */
    private synchronized Camera open(final Facing facing) {
        Logger.i(facing.toString());
        verify(CameraOpenError, Native.open(facing.value));
        return this;
    }

    public static Camera open(final Context context, final OnCameraStateListener onCameraStateListener) {
        return open(context, onCameraStateListener, Facing.Back);
    }

    /**
     * Order matters. A null context throws first. An existing instance that is still connected
     * throws CameraOpenError, so a second open needs release first. Only then is the instance kept
     * or replaced, permissions are checked, the listener is set, and the native open runs.
     */
    public static Camera open(final Context context, final OnCameraStateListener onCameraStateListener, final Facing facing) {
        verify(CameraNullContextError, context != null);

        if (camera != null)
            verify(CameraOpenError, !camera.isConnected());

        // This compares references, so an equal but different Context object still creates a fresh
        // instance and drops the old preview field.
        if (camera == null || camera.context != context) {
            camera = new Camera(context);
        }

        // A permission failure returns null instead of throwing, and the listener is left
        // unchanged, so callers must check for null.
        if (!camera.checkCameraPermissions()) {
            return null;
        }

        camera.onCameraStateListener = onCameraStateListener;

        return camera.open(facing);
    }

    /**
     * The first check throws only when the camera is connected and already facing Back. For
     * example, a camera connected facing Front passes and is reopened facing Back. The second
     * check throws if that reopen fails.
     */
    public synchronized Camera reconnect() {
        verify(CameraCannotReconnect, !isConnected() || getFacing() != Facing.Back);
        verify(CameraCannotReconnect, Native.open(Facing.Back.value));
        return this;
    }

    /**
     * A failed native close is only logged, never thrown. The preview field is not cleared here.
     */
    public synchronized Camera release() {
        if (!Native.close())
            Logger.w("Can't release camera.");
        return this;
    }

    public synchronized boolean isConnected() {
        return Native.isOpen();
    }

    /**
     * Passing the preview that is already set while the camera is previewing returns at once,
     * without calling Native.start again. Otherwise the old preview is detached before the new
     * one is attached, and the field is updated even if the start then fails.
     */
    public synchronized Camera startPreview(final Preview preview) {
        // The reference comparison uses identity. Passing the current preview while not previewing
        // still detaches and re-attaches it.
        if (this.preview == preview && isPreviewing()) {
            return this;
        }

        if (this.preview != null) {
            this.preview.onPreviewDetached();
        }

        this.preview = preview;

        if (this.preview != null) {
            this.preview.onPreviewAttached();
        }

        // The handle comes from the GuiLayout attached just above. A null preview leaves the field
        // null and throws CameraPreviewError.
        verify(CameraPreviewError, preview != null && Native.start(preview.getHandle()));
        Logger.i("Preview is started");
        return this;
    }

    /**
     * If the native stop fails this throws and the current preview is kept. On success the
     * preview's layout is detached and the field is cleared.
     */
    public synchronized Camera stopPreview() {
        // Runs before any change, so a failed stop throws with the preview still attached and
        // stored.
        verify(CameraStopPreviewError, Native.stop());
        if (preview != null) {
            preview.onPreviewDetached();
        }
        Logger.i("Preview is stopped");
        return setPreview(null);
    }

    public synchronized boolean isPreviewing() {
        return Native.isStarted();
    }

    private Camera setPreview(final Preview preview) {
        this.preview = preview;
        return this;
    }

    public Preview getPreview() {
        return preview;
    }

    public float getZoom() {
        return Native.getZoom();
    }

    /**
     * Three checks in order: zoom support, active preview, then the native set. Each failure
     * throws CameraZoomError.
     */
    public Camera setZoom(final float newZoom) {
        Logger.i(String.valueOf(newZoom));
        verify(CameraZoomError, hasZoom());
        verify(CameraZoomError, isPreviewing());
        verify(CameraZoomError, Native.setZoom(newZoom));
        return this;
    }

    public boolean hasZoom() {
        return Native.hasZoom();
    }

    public boolean hasTorch() {
        return Native.hasTorch();
    }

    public boolean isTorchOn() {
        return Native.isTorchOn();
    }

    /**
     * Unlike zoom and focus, switching the torch does not require an active preview.
     */
    public Camera turnTorch(final boolean on) {
        Logger.i(String.valueOf(on));
        verify(CameraTorchError, hasTorch());
        verify(CameraTorchError, Native.turnTorch(on));
        return this;
    }

    /**
     * Native fills size with the width and the height. The bytes are copied as ARGB_8888 pixels,
     * four per pixel, so a 640x480 frame needs 1,228,800 bytes. The result is a new bitmap rotated
     * 90 degrees, and the unrotated one is recycled.
     */
    public Bitmap getFrame() {
        int[] size = new int[2];

        byte[] frame = Native.getFrame(0, size);

        // A null or empty frame throws CameraCaptureVideoFrameError before any bitmap is
        // allocated.
        verify(CameraCaptureVideoFrameError, frame != null && frame.length != 0);

        final Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);

        verify(CameraCaptureVideoFrameError, bitmap != null);
        if(bitmap == null){
            return null;
        }

        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
        final Matrix matrix = new Matrix();
        // A quarter turn swaps the dimensions, so a 640x480 source gives a 480x640 result.
        matrix.postRotate(90);
        final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        return rotatedBitmap;
    }

    /**
     * Requires an active preview, then the native set. Either failure throws CameraFocusError.
     */
    public Camera setFocus(final Focus focus) {
        Logger.i(focus.toString());
        verify(CameraFocusError, isPreviewing());
        verify(CameraFocusError, Native.setFocus(focus.value));
        return this;
    }

    public Focus getFocus() {
        return Focus.from(Native.getFocus());
    }

    public boolean supports(final Focus focus) {
        return Native.isFocusSupported(focus.value);
    }

    /**
     * Has no connection or preview check of its own; only the native result is verified.
     */
    public Camera setFacing(final Facing facing) {
        Logger.i(facing.toString());
        verify(CameraFacingPositionError, Native.setFacing(facing.value));
        return this;
    }

    public Facing getFacing() {
        return Facing.from(Native.getFacing());
    }

    public boolean supports(final Facing facing) {
        return Native.isFacingSupported(facing.value);
    }

    /**
     * A false statement logs an error and throws a CameraException with the condition's message. A
     * true statement only logs at debug level.
     */
    static void verify(final Condition condition, boolean statement){
        if(!statement){
            Logger.e("Condition %s reached.", condition.toString());
            throw new CameraException(condition);
        }

        Logger.d("Condition %s is not reached.", condition.toString());
    }

    /**
     * These hooks are null-safe. If open was given a null listener, the events are dropped.
     */
    void onOpened() {
        if(onCameraStateListener != null)
            onCameraStateListener.onOpened(this);
    }

    void onReleased() {
        if(onCameraStateListener != null)
            onCameraStateListener.onReleased(this);
    }

    void onStartedPreviewing() {
        if(onCameraStateListener != null)
            onCameraStateListener.onStartedPreviewing(this);
    }

    void onStoppedPreviewing() {
        if(onCameraStateListener != null)
            onCameraStateListener.onStoppedPreviewing(this);
    }

    /**
     * JNI entry points. Boolean results report success and are passed through verify by Camera.
     * The int arguments and results are the value codes of Facing and Focus.
     */
    static final class Native {
        static native boolean setCameraObject(final Camera camera);
        static native boolean checkCameraPermissions();
        static native boolean open(final int facing);
        static native boolean close();
        static native boolean isOpen();
        static native boolean start(final long nativeViewHandle);
        static native boolean stop();
        static native boolean isStarted();
        static native boolean hasTorch();
        static native boolean isTorchOn();
        static native boolean turnTorch(boolean on);
        static native int     getFocus();
        static native boolean setFocus(int value);
        static native boolean isFocusSupported(int value);
        static native float   getZoom();
        static native boolean setZoom(float newValue);
        static native boolean hasZoom();
        static native int     getFacing();
        static native boolean setFacing(int value);
        static native boolean isFacingSupported(int value);
        /**
         * The outputValues array receives the width at index 0 and the height at index 1, which is
         * how getFrame reads it.
         */
        static native byte[]  getFrame(int index, int[] outputValues);
    }

    /**
     * Preview object that can be attached to {@link Camera} for displays
     */
    public static class Preview extends RelativeLayout {

        public Preview(final Context context) {
            this(context, null);
        }

        public Preview(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Holds the GuiLayout while attached and is null while detached. getHandle depends on it.
         */
        private GuiLayout previewLayout;

        /**
         * The warning does not stop the method: a new GuiLayout is still built on the application
         * context and added to fill the whole Preview.
         */
        void onPreviewAttached() {
            if (isPreviewAttached()) {
                Logger.w("Already attached");
            }

            previewLayout = new GuiLayout(getContext().getApplicationContext(), null);

            addView(previewLayout, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            Logger.i("Attached: %s", previewLayout.toString());
        }

        /**
         * Both a child view and a stored layout are required to count as attached.
         */
        boolean isPreviewAttached() {
            return getChildCount() > 0 && previewLayout != null;
        }

        /**
         * Clears the reference after removing the view, so getHandle returns 0 until the next
         * attach.
         */
        void onPreviewDetached() {
            if (!isPreviewAttached()) {
                Logger.w("Already detached");
            }

            removeView(previewLayout);

            previewLayout = null;

            Logger.i("Detached");
        }

        /**
         * Returns 0 when no layout is attached. startPreview attaches first so that a real handle
         * reaches Native.start.
         */
        long getHandle() {
            return previewLayout != null ? previewLayout.getNativeViewHandle() : 0;
        }
    }
}
