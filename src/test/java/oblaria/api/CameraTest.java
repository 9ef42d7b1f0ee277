package oblaria.api;

import static oblaria.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import oblaria.TestSupport;
import oblaria.api.ar.ARView;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Callback names in arrival order; the first test compares the whole sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Camera camera;

    /**
     * Records each state change as one word and ignores the camera passed in.
     */
    private final Camera.OnCameraStateListener listener = new Camera.OnCameraStateListener() {
        @Override
        public void onOpened(Camera camera) {
            events.add("opened");
        }

        @Override
        public void onReleased(Camera camera) {
            events.add("released");
        }

        @Override
        public void onStartedPreviewing(Camera camera) {
            events.add("started");
        }

        @Override
        public void onStoppedPreviewing(Camera camera) {
            events.add("stopped");
        }
    };

    @After
    public void release() {
        // Runs after every test, even a failed one; releaseCamera skips a camera that is null or
        // already released.
        TestSupport.releaseCamera(camera);
    }

    private static String refused(final ThrowingRunnable call) {
        // Returns the message of the CameraException the call must throw; assertThrows fails the
        // test if nothing, or another type, is thrown.
        return assertThrows(Camera.CameraException.class, call).getMessage();
    }

    @Test
    public void openPreviewStopAndRelease() {
        // Before TestSupport grants the CAMERA permission, open returns null rather than throwing.
        assertNull("no permission, no camera", Camera.open(context(), listener));

        camera = TestSupport.openCamera(listener);
        assertTrue(camera.isConnected());
        final ARView view = new ARView(context());
        camera.startPreview(view);
        assertTrue(camera.isPreviewing());
        assertSame(view, camera.getPreview());
        camera.stopPreview();
        assertFalse(camera.isPreviewing());
        camera.release();
        assertFalse(camera.isConnected());
        // Each step fires its callback once, in the order of the calls.
        assertEquals(List.of("opened", "started", "stopped", "released"), events);

        // An app's pause and resume: released while previewing, reopened, the same view previews again.
        camera = TestSupport.openCamera(listener);
        camera.startPreview(view);
        camera.release();
        // Reopening after release returns the same Camera instance.
        assertSame(camera, TestSupport.openCamera(listener));
        camera.startPreview(view);
        assertTrue(camera.isPreviewing());
        // After the earlier start, stop, release and restart, the view still holds a single child,
        // so a new preview does not add a second layout to it.
        assertEquals("one preview layout after stop, start and release", 1, view.getChildCount());
    }

    @Test
    public void cameraControlsAndTheirMistakes() {
        camera = TestSupport.openCamera(listener);
        // A second open while the first camera is connected is refused, and so are stop, zoom and
        // focus while nothing previews.
        assertEquals("Camera could not be opened", refused(() -> Camera.open(context(), listener)));
        assertEquals("Camera preview could not be stopped", refused(camera::stopPreview));
        assertEquals("Camera zoom could not be set", refused(() -> camera.setZoom(2f)));
        assertEquals("Camera focus could not be set", refused(() -> camera.setFocus(Camera.Focus.Auto)));

        // A null preview is refused.
        assertEquals("Camera preview is not set", refused(() -> camera.startPreview(null)));
        camera.startPreview(new ARView(context()));
        camera.setZoom(2.5f);
        assertEquals(2.5f, camera.getZoom(), 0f);
        // 2.5 is accepted but 4.5 is refused, so the zoom has an upper bound somewhere between
        // them.
        assertEquals("Camera zoom could not be set", refused(() -> camera.setZoom(4.5f)));
        camera.turnTorch(true);
        assertTrue(camera.isTorchOn());
        camera.setFocus(Camera.Focus.Macro);
        assertEquals(Camera.Focus.Macro, camera.getFocus());

        // The front camera has no torch and only a fixed focus.
        camera.setFacing(Camera.Facing.Front);
        assertEquals(Camera.Facing.Front, camera.getFacing());
        assertEquals("Torch could not be set on/off", refused(() -> camera.turnTorch(true)));
        assertEquals("Camera focus could not be set", refused(() -> camera.setFocus(Camera.Focus.Auto)));
        assertTrue(camera.supports(Camera.Focus.Fixed));
        // supports answers for the current facing, so its answer changes after setFacing.
        assertFalse(camera.supports(Camera.Focus.Auto));

        // reconnect() goes back to the back camera, and is refused while on it.
        camera.reconnect();
        assertEquals(Camera.Facing.Back, camera.getFacing());
        // While on the back camera and connected there is nothing to switch to, so reconnect is
        // refused; after release it reopens the camera.
        assertEquals("Cannot reconnect to camera", refused(camera::reconnect));
        camera.release();
        camera.reconnect();
        assertTrue(camera.isConnected());
    }

    @Test
    public void frameShowsWhatTheCameraSeesUpright() {
        camera = TestSupport.openCamera(listener);
        camera.startPreview(new ARView(context()));
        assertEquals("Video frame could not be captured", refused(camera::getFrame));

        TestSupport.cameraSees(new File(TestSupport.FILES, "poster.jpg"));
        // The pixels below are checked at fixed positions, so a rotated or mirrored frame would
        // fail them.
        final Bitmap frame = camera.getFrame();
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // The poster: a red disc top left, a blue block bottom right, white between.
        assertTrue(Color.red(frame.getPixel(80, 80)) > 150 && Color.blue(frame.getPixel(80, 80)) < 100);
        assertTrue(Color.blue(frame.getPixel(240, 170)) > 150 && Color.red(frame.getPixel(240, 170)) < 100);
        // Green above 200 marks the white area, where red and blue are also high.
        assertTrue(Color.green(frame.getPixel(160, 200)) > 200);
    }
}
