package oblaria.api.ar;

import static oblaria.TestSupport.await;
import static oblaria.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import oblaria.TestSupport;
import oblaria.api.Camera;
import oblaria.api.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ARPlayerTest {

    /**
     * Fixture files from the stub server's files folder: a package zip, the marker picture, and a
     * poster that is not the marker.
     */
    private static final File SCENE = new File(TestSupport.FILES, "scene.zip");
    private static final File MARKER = new File(TestSupport.FILES, "marker.jpg");
    private static final File POSTER = new File(TestSupport.FILES, "poster.jpg");

    private Engine engine;
    private Camera camera;
    private ARView view;
    private ARPlayer player;

    /**
     * Copy-on-write list, so callbacks may add to it while await reads it from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void signInAndOpenCamera() {
        engine = TestSupport.engine();
        // No camera listener; these tests only need an open camera.
        camera = TestSupport.openCamera(null);
        view = new ARView(context());
    }

    @After
    public void release() {
        // Releasing a player the test already released throws; that is swallowed so the camera
        // below is still released.
        try {
            if (player != null) player.release();
        } catch (ARPlayer.ARPlayerException released) {
            // The test released it already.
        }
        TestSupport.releaseCamera(camera);
    }

    private void listen() {
        // Recognition gives "recognized <marker id>" and tracking gives "<type> <marker id>";
        // overlay states are added under their enum names.
        player.setOnRecognitionEventListener(event -> events.add("recognized " + event.getMarker().getId()));
        player.setOnTrackingEventListener(event -> events.add(event.getType() + " " + event.getMarker().getId()));
        player.setOnOverlayListener(new Overlay.OnOverlayListener() {
            @Override
            public void onStateChange(Overlay overlay) {
                events.add(overlay.getState().toString());
            }

            @Override
            public void onClick(Overlay overlay) {
                events.add("click " + overlay.getType());
            }

            @Override
            public void onUrlLoad(Overlay overlay, String href) {
                events.add("url " + href);
            }
        });
    }

    /** A package zip with the given index.json, the catalog's marker and an html overlay. */
    private static File zip(final String index) throws IOException {
        // The temporary file is deleted when the JVM exits.
        final File file = File.createTempFile("package", ".zip");
        file.deleteOnExit();
        // Closing the stream finishes the last entry and writes the zip's directory, so the file
        // is complete before it is returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("index.json"));
            zip.write(index.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("marker.jpg"));
            zip.write(Files.readAllBytes(MARKER.toPath()));
            zip.putNextEntry(new ZipEntry("overlay.html"));
            zip.write("<a href=\"https://example.org/\">x</a>".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static File file(final String name, final String text) throws IOException {
        // Written into the app's cache dir; a second call with the same name overwrites the file.
        final File file = new File(context().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String refused(final ThrowingRunnable call) {
        // Returns the message of the ARPlayerException the call must throw.
        return assertThrows(ARPlayer.ARPlayerException.class, call).getMessage();
    }

    @Test
    public void packagesLoadFromAZipAndFromCode() throws IOException {
        player = ARPlayer.create(engine, camera, view);
        listen();
        final ARPackage scene = new ARPackage(Uri.fromFile(SCENE));
        // load returns true the first time and false for a package already loaded.
        assertTrue(player.load(scene));
        assertTrue(player.isLoaded(scene));
        assertFalse("loaded twice", player.load(scene));
        final ARPackage.Item item = scene.getItems().get(0);
        // The first item's marker id, its 2D type and its html overlay come from the scene's
        // index.json; the marker was extracted to a real file.
        assertEquals("festival-marker", item.getMarker().getId());
        assertEquals(ARPackage.Marker.Type.Marker2D, item.getMarker().getType());
        assertEquals(Overlay.Type.Html, item.getOverlay().getType());
        assertTrue(new File(item.getMarker().getPath()).isFile());
        // Loading takes the overlay through Loading and then Ready, each reported to the overlay
        // listener.
        assertEquals(List.of("Loading", "Ready"), events);

        // A marker outside the package is skipped; the rest loads.
        // So is an overlay given as a file Uri outside of it.
        final String outside = "file:" + file("page.html", "<p>hi</p>").getAbsolutePath();
        // The first item's marker climbs out of the extraction folder with "..", and the second
        // item's overlay points to a file outside the package.
        final ARPackage escaping = new ARPackage(Uri.fromFile(zip("{\"id\": \"p\", \"items\": ["
                + "{\"id\": \"out\", \"marker\": \"../marker.jpg\", \"type\": \"2D\", \"overlay\": {\"type\": \"html\", \"uri\": \"overlay.html\"}},"
                + "{\"id\": \"in\", \"marker\": \"marker.jpg\", \"type\": \"3D\", \"overlay\": {\"type\": \"html\", \"uri\": \"" + outside + "\"}}]}")));
        // Each package extracts to a folder named by the clock, which Robolectric holds still.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // The load still succeeds with the one remaining item, which keeps its 3D marker but loses
        // its overlay.
        assertTrue(player.load(escaping));
        assertEquals(1, escaping.getItems().size());
        assertEquals(ARPackage.Marker.Type.Marker3D, escaping.getItems().get(0).getMarker().getType());
        assertNull(escaping.getItems().get(0).getOverlay());

        // A file that holds no index.json is refused.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // The marker picture is not a zip holding index.json, so load returns false.
        assertFalse(player.load(new ARPackage(Uri.fromFile(MARKER))));

        final Overlay overlay = new Overlay.Builder(Overlay.Type.Html, Uri.fromFile(file("page.html", "<p>hi</p>"))).build();
        // A package built in code from one marker and one overlay, both file Uris.
        final ARPackage built = new ARPackage().add(new ARPackage.Item(new ARPackage.Marker(Uri.fromFile(MARKER),
                ARPackage.Marker.Type.Marker2D), overlay));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(player.load(built));
        // Scene, escaping and built; the refused picture is not counted.
        assertEquals(3, player.getPackages().size());

        assertTrue(player.unload(scene));
        assertFalse(player.isLoaded(scene));
        // Unloading the scene destroys its overlay, which reports Destroyed.
        assertTrue(events.contains("Destroyed"));
        // With no argument, unload removes every remaining package.
        assertTrue(player.unload());
        assertTrue(player.getPackages().isEmpty());
    }

    @Test
    public void overlayBuilderBuildsEachType() throws IOException {
        final Uri page = Uri.fromFile(file("page.html", "<p>hi</p>"));
        final Uri clip = Uri.fromFile(file("clip.mp4", "not really a video"));
        // An html overlay from a local page, shown as a billboard.
        final Overlay html = new Overlay.Builder(Overlay.Type.Html, page).setBillboard(true).build();
        assertEquals(Overlay.Type.Html, html.getType());
        assertEquals(page, html.getUri());
        // Equal overlays, markers and packages are one key in a hash set.
        assertEquals(1, new HashSet<>(List.of(html, new Overlay.Builder(Overlay.Type.Html, page).build())).size());
        // Markers with the same uri, id and type are equal, and so are two packages from the same
        // uri.
        assertEquals(1, new HashSet<>(List.of(new ARPackage.Marker(page, "m", ARPackage.Marker.Type.Marker2D),
                new ARPackage.Marker(page, "m", ARPackage.Marker.Type.Marker2D))).size());
        assertEquals(1, new HashSet<>(List.of(new ARPackage(page), new ARPackage(page))).size());
        // The clip holds only text and still builds, so build does not parse the video; a remote
        // uri builds too.
        assertNotNull(new Overlay.Builder(Overlay.Type.Video, clip).setLoop(true).build());
        assertNotNull(new Overlay.Builder(Overlay.Type.Video, Uri.parse("https://media.example/clip.mp4")).build());
        // A chroma overlay takes a colour key given as three channel values and a tolerance.
        assertEquals(Overlay.Type.Chroma,
                new Overlay.Builder(Overlay.Type.Chroma, clip).setColorKey(0, 255, 0, 0.2f).build().getType());
        assertNotNull(new Overlay.Builder(Overlay.Type.Model3D, clip).build());

        // An unknown type, a missing file and a null type each make build return null rather than
        // throw.
        assertNull(new Overlay.Builder(Overlay.Type.Unknown, page).build());
        assertNull(new Overlay.Builder(Overlay.Type.Html, Uri.fromFile(new File("no/such.html"))).build());
        assertNull(new Overlay.Builder(null, page).build());
        // from maps the given name to Model3D and any unrecognized name to Unknown.
        assertEquals(Overlay.Type.Model3D, Overlay.Type.from("NANT_3D"));
        assertEquals(Overlay.Type.Unknown, Overlay.Type.from("gif"));
    }

    @Test
    public void playerRecognizesTracksAndTapsMarkers() {
        player = ARPlayer.create(engine, camera, view);
        listen();
        final ARPackage scene = new ARPackage(Uri.fromFile(SCENE));
        assertTrue(player.load(scene));

        TestSupport.cameraSees(MARKER);
        player.start();
        assertTrue(player.isStarted());
        // Starting the player also starts the camera preview.
        assertTrue(camera.isPreviewing());
        // Recognition and the tracking Start event arrive asynchronously, hence the wait.
        await(() -> events.contains("recognized festival-marker") && events.contains("Start festival-marker"));

        // One click on the view gives both a click on the html overlay and a URL load of its link.
        view.performClick();
        assertTrue(events.contains("click html"));
        assertTrue(events.contains("url https://festival.example/tickets"));

        // With the poster in view the marker is lost, so tracking ends with Stop.
        TestSupport.cameraSees(POSTER);
        await(() -> events.contains("Stop festival-marker"));

        player.stop();
        assertFalse(player.isStarted());
        final List<String> tracking = TestSupport.reported("trk");
        assertTrue(tracking.get(0).contains("festival-marker"));
        assertTrue(TestSupport.reported("action").get(0).contains("End"));
        assertEquals(1, TestSupport.reported("rcg").size());
    }

    @Test
    public void playerRules() throws InterruptedException {
        camera.release();
        // A released camera is refused.
        assertEquals("Camera is invalid or not ready:", refused(() -> ARPlayer.create(engine, camera, view)));
        camera = TestSupport.openCamera(null);
        // A null engine and a null view are each refused with their own message.
        assertEquals("Engine is invalid", refused(() -> ARPlayer.create(null, camera, view)));
        assertEquals("AR View is invalid", refused(() -> ARPlayer.create(engine, camera, null)));

        player = ARPlayer.create(engine, camera, view);
        // Only one player may exist until it is released.
        assertEquals("Can't instantiate another AR Player, release already instantiated one.",
                refused(() -> ARPlayer.create(engine, camera, view)));

        // The count accepts 1 to 4: 2 is taken, while 0 and 5 are refused and leave the count at
        // 2.
        assertEquals(4, player.getMaxNumberOfTrackingMarkers());
        assertTrue(player.setNumberOfTrackingMarkers(2));
        assertFalse(player.setNumberOfTrackingMarkers(0));
        assertFalse(player.setNumberOfTrackingMarkers(5));
        assertEquals(2, player.getNumberOfTrackingMarkers());
        // setVisualFeedbackEnabled returns the player, so the getter can be chained.
        assertTrue(player.setVisualFeedbackEnabled(true).isVisualFeedbackEnabled());

        // Unloaded markers are no longer recognized.
        final ARPackage scene = new ARPackage(Uri.fromFile(SCENE));
        // The scene is loaded and unloaded at once, so no marker remains to be found.
        player.load(scene);
        player.unload(scene);
        listen();
        TestSupport.cameraSees(MARKER);
        player.start();
        try {
            // Real time passes here because the main looper is idled only afterwards; no event has
            // arrived by then.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        TestSupport.idleMainLooper();
        assertTrue(events.isEmpty());

        // An item without an overlay is tracked too.
        final ARPackage.Marker bare = new ARPackage.Marker(Uri.fromFile(MARKER), ARPackage.Marker.Type.Marker2D);
        // An item built with only a marker loads.
        assertTrue(player.load(new ARPackage().add(new ARPackage.Item(bare))));
        // The app clears its recognition listener while the recognition waits on the main thread.
        for (int round = 0; TestSupport.reported("rcg").isEmpty() && round < 1_000; round++) Thread.sleep(10);
        // Cleared after the recognition is logged but before the main looper runs its callback, so
        // that callback must find no listener and be dropped, while tracking still reports Start.
        player.setOnRecognitionEventListener(null);
        await(() -> events.contains("Start " + bare.getId()));
        assertFalse(events.contains("recognized " + bare.getId()));

        player.release();
        // After release, start and load both throw.
        assertEquals("AR Player is already released", refused(player::start));
        assertEquals("AR Player is already released", refused(() -> player.load(scene)));
        // A new create succeeds, so release frees the single-player slot; the @After hook releases
        // this one.
        player = ARPlayer.create(engine, camera, view);
    }
}
