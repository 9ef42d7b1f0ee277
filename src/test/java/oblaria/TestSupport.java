package oblaria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import oblaria.api.Camera;
import oblaria.api.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.engine.ShadowCameraNative;
import stub.server.StubServer;

import java.awt.image.BufferedImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Starts the stub server once per test run, before the SDK's classes read their settings, and
 * waits for callbacks by idling the main looper.
 */
public final class TestSupport {

    public static final String CLIENT_ID = "demo-app";
    public static final String SECRET = "demo-secret";
    public static final File FILES = new File("stubs/server/files");

    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(0, new File("stubs/server/catalog.txt"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("oblaria.identity.url", "http://localhost:" + server.getPort() + "/identity/token");
            System.setProperty("oblaria.api.url", "http://localhost:" + server.getPort() + "/1");
        }
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds; fails after a thousand rounds of 10 ms
     * sleep (about ten seconds), counted because Robolectric's paused clock stands still here.
     */
    public static void await(final BooleanSupplier condition) {
        for (int round = 0; ; round++) {
            idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (round >= 1_000) fail("Timed out waiting for a callback");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The lines the Tracker stand-in logged for events of the given type. */
    public static List<String> reported(final String type) {
        final List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains("\"type\":\"" + type + "\"")) lines.add(item.msg);
        }
        return lines;
    }

    /** Grants the CAMERA permission and opens the back camera, as an app does. */
    public static Camera openCamera(final Camera.OnCameraStateListener listener) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Camera.open(context(), listener);
    }

    /** Lets the stand-in camera see the given picture file (null: nothing). */
    public static void cameraSees(final File picture) {
        if (picture == null) System.clearProperty(ShadowCameraNative.IMAGE_PROPERTY);
        else System.setProperty(ShadowCameraNative.IMAGE_PROPERTY, picture.getAbsolutePath());
    }

    /** A picture of a barcode, written by ZXing to a temporary PNG file. */
    public static File barcode(final String text, final BarcodeFormat format) throws Exception {
        final BitMatrix matrix = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 240 : 360, 240);
        final BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        final File file = File.createTempFile("barcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Releases the shared camera and what it sees. */
    public static void releaseCamera(final Camera camera) {
        if (camera != null && camera.isConnected()) camera.release();
        cameraSees(null);
    }

    /** Signs in with the catalog's client, as an app does. */
    public static Engine engine() {
        server();
        final AtomicReference<Engine> engine = new AtomicReference<>();
        Engine.create(context(), CLIENT_ID, SECRET, engine::set, error -> fail("sign-in failed: " + error));
        await(() -> engine.get() != null);
        assertNotNull(engine.get());
        return engine.get();
    }
}
