/*
 * Robolectric tests that run barcode and image recognition through Engine.recognize against the
 * TestSupport engine and server, and check found entities, synchronous refusals, errors sent to
 * listeners, token refresh and camera sources. The static results helper turns the listener-based
 * Recognizer into a blocking call. It sets both listeners, waits with await until a response is
 * stored, and returns that response's list, which is empty when nothing matched. Each test first
 * gets its engine from signIn.
 */
package oblaria.api.recognition;

import static oblaria.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import oblaria.TestSupport;
import oblaria.api.Camera;
import oblaria.api.Engine;
import oblaria.api.ar.ARView;
import oblaria.api.model.Recognition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {

    /**
     * The one picture used as bitmap, stream, URI and camera view; the server matches it to the
     * entity with id "poster".
     */
    private static final File POSTER = new File(TestSupport.FILES, "poster.jpg");

    private Engine engine;

    @Before
    public void signIn() {
        engine = TestSupport.engine();
    }

    /** Starts a recognition as an app does and waits for its response. */
    static List<Recognition> results(final Engine engine, final Recognizer.Type type, final Source source,
                                     final boolean fetchDetails, final boolean searchPublic) {
        // Holds the response set by the listener lambda so that the await condition and the return
        // can read it.
        final AtomicReference<RecognitionResponse> response = new AtomicReference<>();
        final Recognizer recognizer = engine.recognize(type, source, fetchDetails, searchPublic);
        recognizer.setOnRecognitionListener((r, result) -> response.set(result));
        // A recognition error becomes fail with the error's text, so no expected error is let
        // through as a result.
        recognizer.setOnRecognitionErrorListener((r, error) -> fail(error.toString()));
        await(() -> response.get() != null);
        // Reached only once a response is stored; an unmatched source gives an empty list here,
        // not an error.
        return response.get().getResults();
    }

    @Test
    public void barcodeLookupFindsTheCatalogEntity() {
        // Barcode "OBL-1001" with details but no public search; the delta 0f means the score must
        // be exactly 1.0.
        final List<Recognition> results = results(engine, Recognizer.Type.Barcode, new Source("OBL-1001"), true, false);
        assertEquals(1, results.size());
        assertEquals(1.0f, results.get(0).getScore(), 0f);
        assertEquals("poster", results.get(0).getEntity().getId());
        assertEquals("Harbour festival poster", results.get(0).getEntity().getTitle());
        assertTrue(results.get(0).getEntity().hasDetails());
    }

    @Test
    public void barcodeLookupRules() {
        // Without details only the id and the creative link come back.
        final Recognition bare = results(engine, Recognizer.Type.Barcode, new Source("OBL-1001"), false, false).get(0);
        assertEquals("poster", bare.getEntity().getId());
        // With fetchDetails false the entity has its id and a creative link ending in
        // "/1/creatives?entity=poster", but no details.
        assertTrue(!bare.getEntity().hasDetails() && bare.getEntity().getCreativeLink().endsWith("/1/creatives?entity=poster"));

        // An unknown code gives an empty result list; it does not reach the error listener.
        assertTrue(results(engine, Recognizer.Type.Barcode, new Source("NO-SUCH-CODE"), true, false).isEmpty());

        // A public entity is found only when public indexes are searched.
        assertTrue(results(engine, Recognizer.Type.Barcode, new Source("OBL-4004"), true, false).isEmpty());
        // The same code "OBL-4004" gives the entity "leaflet" once searchPublic is true.
        assertEquals("leaflet", results(engine, Recognizer.Type.Barcode, new Source("OBL-4004"), true, true)
                .get(0).getEntity().getId());

        // A match with neither details nor a creative link still reaches the listener.
        final List<RecognitionResponse> responses = new CopyOnWriteArrayList<>();
        // The unknown code makes the first response empty. The test waits for that response before
        // calling setResult, so the injected body is always the second response.
        final Recognizer recognizer = engine.recognize(Recognizer.Type.Barcode, new Source("NO-SUCH-CODE"), false, false);
        recognizer.setOnRecognitionListener((r, result) -> responses.add(result));
        await(() -> responses.size() == 1);
        // The injected body has a score of 0.9 and only an entity id, with no attributes or
        // creative link. The assertion below shows that such a result keeps its place in the list
        // but has a null entity.
        recognizer.setResult("{\"data\": [{\"attributes\": {\"score\": 0.9}, "
                + "\"relationships\": {\"entity\": {\"data\": {\"id\": \"poster\"}}}}]}");
        await(() -> responses.size() == 2);
        assertNull(responses.get(1).getResults().get(0).getEntity());
    }

    @Test
    public void barcodeLookupRefusesOtherSources() {
        final Bitmap bitmap = BitmapFactory.decodeFile(POSTER.getPath());
        // These refusals happen inside recognize itself, before any listener exists: a Bitmap for
        // Barcode and a string for Image are "not supported", and an empty string counts as no
        // source at all.
        assertEquals("Recognition source is not supported by recognizer",
                assertThrows(Recognizer.RecognizerException.class, () -> engine.recognize(Recognizer.Type.Barcode, new Source.Image(bitmap))).getMessage());
        assertEquals("No recognition source specified",
                assertThrows(Recognizer.RecognizerException.class, () -> engine.recognize(Recognizer.Type.Barcode, new Source(""))).getMessage());
        assertEquals("Recognition source is not supported by recognizer",
                assertThrows(Recognizer.RecognizerException.class, () -> engine.recognize(Recognizer.Type.Image, new Source("OBL-1001"))).getMessage());
    }

    @Test
    public void imageRecognitionFromBitmapStreamAndUri() throws IOException {
        final Bitmap bitmap = BitmapFactory.decodeFile(POSTER.getPath());
        assertEquals("Harbour festival poster", results(engine, Recognizer.Type.Image, new Source.Image(bitmap), true, false)
                .get(0).getEntity().getTitle());
        // The stream stays open until the results helper returns, that is, until the response has
        // arrived.
        try (InputStream stream = new FileInputStream(POSTER)) {
            assertEquals("poster", results(engine, Recognizer.Type.Image, new Source.Image(stream), false, false)
                    .get(0).getEntity().getId());
        }
        assertEquals("poster", results(engine, Recognizer.Type.Image, new Source.Image(Uri.fromFile(POSTER)), false, false)
                .get(0).getEntity().getId());
    }

    @Test
    public void imageRecognitionRules() {
        // A different picture (the poster mirrored) matches nothing.
        final Bitmap poster = BitmapFactory.decodeFile(POSTER.getPath());
        final Matrix mirror = new Matrix();
        // A scale of -1 on x mirrors the picture left to right; createBitmap applies it and keeps
        // the same width and height.
        mirror.preScale(-1, 1);
        final Bitmap mirrored = Bitmap.createBitmap(poster, 0, 0, poster.getWidth(), poster.getHeight(), mirror, false);
        assertTrue(results(engine, Recognizer.Type.Image, new Source.Image(mirrored), true, false).isEmpty());

        // A missing file gives no buffer, which the query refuses.
        assertEquals("Recognition source is invalid",
                assertThrows(Recognizer.RecognizerException.class, () -> engine.recognize(Recognizer.Type.Image, new Source.Image(Uri.fromFile(new File("no/such.jpg"))))).getMessage());

        // A body that is no picture reaches the error listener with the server's 400.
        final AtomicReference<oblaria.api.Error> error = new AtomicReference<>();
        // Three bytes are accepted when recognize is called; the server rejects them, so the 400
        // comes through the error listener and not as an exception.
        final Recognizer recognizer = engine.recognize(Recognizer.Type.Image, new Source(new byte[]{1, 2, 3}));
        recognizer.setOnRecognitionErrorListener((r, e) -> error.set(e));
        await(() -> error.get() != null);
        assertEquals(400, error.get().getCode());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetriedOnce() {
        // The server now refuses current tokens, yet the lookup below still succeeds, so the
        // engine has got a new token and retried.
        TestSupport.server().expireTokens();
        assertEquals("poster", results(engine, Recognizer.Type.Barcode, new Source("OBL-1001"), true, false)
                .get(0).getEntity().getId());
        // The recognition is reported with the new token.
        await(() -> !TestSupport.reported("rcg").isEmpty());
        final String line = TestSupport.reported("rcg").get(0);
        // The token is the text after "token=" (the +6 skips those six characters) up to the next
        // space. For "rcg token=abc x" it is "abc", so the reported line must have a space after
        // the token.
        assertTrue(TestSupport.server().isIssued(line.substring(line.indexOf("token=") + 6, line.indexOf(' ', line.indexOf("token=")))));
    }

    @Test
    public void imageRecognitionFromTheCamera() {
        final Camera camera = TestSupport.openCamera(null);
        try {
            // A camera that is open but not previewing is refused as an invalid source.
            assertEquals("Recognition source is invalid",
                    assertThrows(Recognizer.RecognizerException.class, () -> engine.recognize(Recognizer.Type.Image, new Source(camera))).getMessage());
            camera.startPreview(new ARView(TestSupport.context()));
            TestSupport.cameraSees(POSTER);
            assertEquals("poster", results(engine, Recognizer.Type.Image, new Source(camera), true, false)
                    .get(0).getEntity().getId());
        } finally {
            // Releasing in finally frees the camera even when an assertion above fails.
            TestSupport.releaseCamera(camera);
        }
    }
}
