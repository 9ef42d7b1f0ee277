package stub.engine;

import oblaria.internal.ar.LocalImageRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native engine's image-marker tracker (oblaria.internal.ar.LocalImageRecognizer
 * $Native), as a Robolectric shadow. While started, with the marker database active and the
 * stand-in camera previewing, it compares the camera's picture with each 2D marker's picture
 * every 200 ms, using the stub server's ImageHash, and reports markers that come into view
 * (onRecognize, onTrackingStart for up to the tracking count) and tracked markers that leave it
 * (onTrackingLost). 3D markers are never recognized here.
 */
@Implements(className = "oblaria.internal.ar.LocalImageRecognizer$Native", isInAndroidSdk = false)
public class ShadowLocalImageRecognizerNative {

    /** This stand-in's own capacity. */
    private static final int MAX_TRACKING_MARKERS = 4;
    private static final long PERIOD_MILLIS = 200;

    private static volatile Thread thread;
    private static volatile int count = 1;
    private static final Set<String> tracked = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> hashes = new ConcurrentHashMap<>();

    /** The ids of the markers tracked now. */
    static Set<String> tracked() {
        return new HashSet<>(tracked);
    }

    @Implementation
    protected static void start(final boolean tracking, final boolean repeating, final int numTrackingMarkers) {
        count = numTrackingMarkers;
        final Thread recognizing = new Thread(() -> recognize(tracking, repeating), "stub-marker-tracker");
        recognizing.setDaemon(true);
        thread = recognizing;
        recognizing.start();
    }

    @Implementation
    protected static void stop() {
        final Thread recognizing = thread;
        thread = null;
        if (recognizing != null) recognizing.interrupt();
        tracked.clear();
    }

    @Implementation
    protected static boolean isStarted() {
        return thread != null;
    }

    @Implementation
    protected static int getMaxNumTrackingMarkers() {
        return MAX_TRACKING_MARKERS;
    }

    @Implementation
    protected static int getNumTrackingMarkers() {
        return count;
    }

    @Implementation
    protected static boolean setNumTrackingMarkers(final int value) {
        if (value < 1 || value > MAX_TRACKING_MARKERS) return false;
        count = value;
        return true;
    }

    private static void recognize(final boolean tracking, final boolean repeating) {
        final Set<String> recognized = new HashSet<>();
        Set<String> previous = new HashSet<>();
        while (thread == Thread.currentThread()) {
            final Set<String> inView = inView(ShadowCameraNative.picture());
            for (String id : inView) {
                if (!previous.contains(id) && (repeating || recognized.add(id))) relay("onRecognize", id);
                if (tracking && !tracked.contains(id) && tracked.size() < count) {
                    tracked.add(id);
                    relay("onTrackingStart", id);
                }
            }
            for (String id : tracked) {
                if (!inView.contains(id) && tracked.remove(id)) relay("onTrackingLost", id);
            }
            previous = inView;
            try {
                Thread.sleep(PERIOD_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Set<String> inView(final BufferedImage picture) {
        final Set<String> ids = new LinkedHashSet<>();
        if (picture == null) return ids;
        final long seen = StubServer.ImageHash.of(picture);
        for (ShadowModelDatabaseNative.Marker marker : ShadowModelDatabaseNative.activeMarkers()) {
            if (marker.is3D) continue;
            final Long hash = hash(marker.path);
            if (hash != null && StubServer.ImageHash.similarity(seen, hash) >= StubServer.MIN_SCORE) ids.add(marker.id);
        }
        return ids;
    }

    private static Long hash(final String path) {
        Long hash = hashes.get(path);
        if (hash == null) {
            try {
                final BufferedImage image = ImageIO.read(new File(path));
                if (image == null) return null;
                hash = StubServer.ImageHash.of(image);
                hashes.put(path, hash);
            } catch (IOException e) {
                return null;
            }
        }
        return hash;
    }

    private static void relay(final String name, final String markerId) {
        ReflectionHelpers.callStaticMethod(LocalImageRecognizer.class, name, ClassParameter.from(String.class, markerId));
    }
}
