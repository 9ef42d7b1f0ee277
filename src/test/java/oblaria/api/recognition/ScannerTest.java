/*
 * Tests continuous barcode scanning from the camera through recognizeContinuously. They cover
 * refusals, one lookup per code as it comes into view, no repeat while the same code stays in
 * view, and no scanning between stop and a new start. Setup opens the camera, and teardown stops
 * any scanner the test created before releasing the camera.
 */
package oblaria.api.recognition;

import static oblaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;

import oblaria.TestSupport;
import oblaria.api.Camera;
import oblaria.api.Engine;
import oblaria.api.ar.ARView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private Engine engine;
    private Camera camera;
    /**
     * Stays null unless a test creates a scanner, which is why release checks it.
     */
    private ContinuousRecognizer scanner;

    @Before
    public void signInAndOpenCamera() {
        engine = TestSupport.engine();
        camera = TestSupport.openCamera(null);
    }

    @After
    public void release() {
        if (scanner != null) scanner.stop();
        TestSupport.releaseCamera(camera);
    }

    /**
     * Returns the message of the RecognizerException that the call must throw; the test fails if
     * nothing is thrown.
     */
    private static String refused(final ThrowingRunnable call) {
        return assertThrows(Recognizer.RecognizerException.class, call).getMessage();
    }

    @Test
    public void scanningFindsEachCodeThatComesIntoView() throws Exception {
        // Refused before startPreview, because the camera is not previewing yet.
        assertEquals("Recognition source is invalid",
                refused(() -> engine.recognizeContinuously(Recognizer.Type.Barcode, new Source(camera))));
        assertEquals("Recognition source is not supported by recognizer",
                refused(() -> engine.recognizeContinuously(Recognizer.Type.Barcode, new Source("OBL-1001"))));

        camera.startPreview(new ARView(TestSupport.context()));
        TestSupport.cameraSees(TestSupport.barcode("OBL-1001", BarcodeFormat.QR_CODE));
        scanner = engine.recognizeContinuously(Recognizer.Type.Barcode, new Source(camera));
        final List<String> found = new CopyOnWriteArrayList<>();
        scanner.setOnRecognitionListener((r, response) -> {
            for (oblaria.api.model.Recognition result : response.getResults()) found.add(result.getEntity().getTitle());
        });
        scanner.start();
        await(() -> !found.isEmpty());
        assertEquals("Harbour festival poster", found.get(0));
        // A second start on a running scanner is refused with the same "invalid" message.
        assertEquals("Recognition source is invalid", refused(scanner::start));

        // While it stays in view the code is not looked up again; a new code is.
        Thread.sleep(600);
        // After 600 ms and an idle main looper any pending lookup would have been delivered, so a
        // size of 1 shows the code in view was not looked up again.
        TestSupport.idleMainLooper();
        assertEquals(1, found.size());
        TestSupport.cameraSees(TestSupport.barcode("OBL-2002", BarcodeFormat.CODE_128));
        await(() -> found.size() == 2);
        assertEquals("Festival trailer", found.get(1));

        // Once stopped, nothing more is scanned until it starts again.
        scanner.stop();
        // A code comes into view while stopped; the unchanged count of 2 below shows it is not
        // scanned.
        TestSupport.cameraSees(TestSupport.barcode("OBL-1001", BarcodeFormat.QR_CODE));
        Thread.sleep(600);
        TestSupport.idleMainLooper();
        assertEquals(2, found.size());
        // After a restart the same code is found again, as the third entry.
        scanner.start();
        await(() -> found.size() == 3);
    }
}
