package oblaria.api.model;

import static oblaria.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import oblaria.TestSupport;
import oblaria.api.Engine;
import oblaria.api.ar.ARPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {

    private Engine engine;

    @Before
    public void signIn() {
        engine = TestSupport.engine();
    }

    /** A listener that records what reached it: the callback's name and its value. */
    private static Entity.OnCreativeResponseListener listener(final AtomicReference<Object[]> outcome) {
        // Each callback overwrites the outcome, so only the last one counts; onError stores the
        // code and message, not the Error.
        return new Entity.OnCreativeResponseListener() {
            @Override
            public void onImageResponse(Entity e, Bitmap bitmap) {
                outcome.set(new Object[]{"image", bitmap});
            }

            @Override
            public void onVideoResponse(Entity e, Uri video) {
                outcome.set(new Object[]{"video", video});
            }

            @Override
            public void onHtmlResponse(Entity e, String html) {
                outcome.set(new Object[]{"html", html});
            }

            @Override
            public void onPackageResponse(Entity e, ARPackage arPackage) {
                outcome.set(new Object[]{"package", arPackage});
            }

            @Override
            public void onError(Entity e, oblaria.api.Error error) {
                outcome.set(new Object[]{"error", error.getCode(), error.getMessage()});
            }
        };
    }

    /** What reached the listener for the entity's creative. */
    private static Object[] creative(final Entity entity, final Entity.Filter filter) {
        final AtomicReference<Object[]> outcome = new AtomicReference<>();
        entity.retrieveCreative(listener(outcome), filter);
        // The answer comes asynchronously; the wait ends at the first stored outcome.
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /** What reached the listener for the given creatives response. */
    private static Object[] response(final Entity entity, final String response) {
        final AtomicReference<Object[]> outcome = new AtomicReference<>();
        // Feeds a creatives response straight to the listener's onResponse, with no request, to
        // test its parsing.
        listener(outcome).onResponse(entity, response);
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    private Entity entity(final String id) {
        // Built with public entities allowed; takes the first entity, so the id must exist in the
        // catalog.
        return new Entity.Builder(engine).build(Arrays.asList(id), true).get(0);
    }

    @Test
    public void buildEntitiesFromIdsWithTheirDetails() {
        final List<Entity> entities = new Entity.Builder(engine).build(Arrays.asList("poster", "leaflet", "nothing"), true);
        // The unknown id is dropped, and the other two keep the order they were asked in.
        assertEquals(2, entities.size());
        assertEquals("Harbour festival poster", entities.get(0).getTitle());
        assertEquals("Public leaflet", entities.get(1).getTitle());
        // The image and creative links end with the server's paths.
        assertTrue(entities.get(0).getImages().get(0).endsWith("/files/poster.jpg"));
        assertTrue(entities.get(0).getCreativeLink().endsWith("/1/creatives?entity=poster"));

        // Public entities only with searchPublic; bad input gives an empty list.
        assertEquals(1, new Entity.Builder(engine).build(Arrays.asList("poster", "leaflet"), false).size());
        // An empty id list and a null engine both give an empty list instead of throwing.
        assertTrue(new Entity.Builder(engine).build(Arrays.<String>asList(), true).isEmpty());
        assertTrue(new Entity.Builder((Engine) null).build(Arrays.asList("poster"), true).isEmpty());
    }

    @Test
    public void buildEntitiesFromJsonAndFromIdAndLink() {
        final Entity.Builder builder = new Entity.Builder(engine);
        // The document's data holds the id, the attributes and links.creative.
        final Entity fromJson = builder.build("{\"data\": {\"id\": \"poster\", \"attributes\": {\"title\": \"T\", "
                + "\"images\": [\"a.jpg\"]}, \"links\": {\"creative\": \"http://x/c\"}}}");
        assertEquals("poster", fromJson.getId());
        assertEquals("T", fromJson.getTitle());
        assertEquals("http://x/c", fromJson.getCreativeLink());
        // toJson gives back the data object with its id.
        assertEquals("poster", fromJson.toJson().optString("id"));
        assertTrue(fromJson.hasDetails());

        // Built from an id and a link alone, so it has no details, yet its creative is still
        // retrieved as a video.
        final Entity bare = builder.build("trailer", "http://x/c");
        assertFalse(bare.hasDetails());
        assertEquals("video", creative(bare, null)[0]);

        // An empty id or link, or an empty JSON string, makes build return null.
        assertNull(builder.build("", "http://x/c"));
        assertNull(builder.build("trailer", ""));
        assertNull(builder.build(""));
    }

    @Test
    public void eachKindOfCreativeReachesItsCallback() throws IOException {
        // A jpeg filter selects the image creative, decoded to a 320 by 240 bitmap.
        final Object[] image = creative(entity("poster"), new Entity.Filter().addType("image/jpeg"));
        assertEquals("image", image[0]);
        assertEquals(320, ((Bitmap) image[1]).getWidth());
        assertEquals(240, ((Bitmap) image[1]).getHeight());

        final Object[] html = creative(entity("poster"), new Entity.Filter().addType("text/*"));
        assertEquals("html", html[0]);
        assertTrue(((String) html[1]).endsWith("/files/page.html"));

        // With no filter, the trailer's video arrives as its remote Uri, unchanged.
        final Object[] video = creative(entity("trailer"), null);
        assertEquals("video", video[0]);
        assertEquals("https://media.example/festival/trailer.mp4", video[1].toString());

        // An empty filter lets the package creative through, and its zip is streamed into the
        // app's resources dir.
        final Object[] pack = creative(entity("scene"), new Entity.Filter());
        assertEquals("package", pack[0]);
        final File resources = TestSupport.context().getDir("resources", 0);
        final byte[] zip = Files.readAllBytes(new File(TestSupport.FILES, "scene.zip").toPath());
        boolean streamed = false;
        // The streamed file is found by comparing each file byte for byte with the fixture zip.
        for (File file : resources.listFiles()) {
            streamed |= file.isFile() && Arrays.equals(zip, Files.readAllBytes(file.toPath()));
        }
        assertTrue(streamed);
    }

    @Test
    public void creativeRules() {
        // The location puts the nearest creative first.
        final Location location = new Location("test");
        // The poster's creatives are ordered by distance: near 45.7, 21.2 the html one comes
        // first, near 44.4, 26.1 the image one.
        location.setLatitude(45.7);
        location.setLongitude(21.2);
        assertEquals("html", creative(entity("poster"), new Entity.Filter().setLocation(location))[0]);
        location.setLatitude(44.4);
        location.setLongitude(26.1);
        assertEquals("image", creative(entity("poster"), new Entity.Filter().setLocation(location))[0]);

        // An unknown media type, nothing acceptable, and an unknown entity reach onError.
        assertArrayEquals(new Object[]{"error", -1, "Invalid content time"}, creative(entity("leaflet"), null));
        // A filter for a type the poster lacks gives 406, and an unknown entity gives 404; the
        // leaflet's unknown media type gives -1.
        assertEquals(406, creative(entity("poster"), new Entity.Filter().addType("audio/mpeg"))[1]);
        assertEquals(404, creative(new Entity.Builder(engine).build("nothing", "http://x/c"), null)[1]);
        // At least two of these failures are logged as crtv events.
        assertTrue(TestSupport.reported("crtv").size() >= 2);

        // A media type without a subtype is parsed; a creative without a type reaches onError.
        final Entity trailer = new Entity.Builder(engine).build("trailer", "http://x/c");
        // A mediaType without a subtype still reaches the video callback, while a creative with no
        // mediaType reaches onError.
        assertEquals("video", response(trailer, "[{\"href\": \"http://x/v\", \"mediaType\": \"video\"}]")[0]);
        assertEquals("error", response(trailer, "[{\"href\": \"http://x/v\"}]")[0]);
    }
}
