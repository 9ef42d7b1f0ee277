package stub.engine;

import android.view.View;

import oblaria.api.ar.ARPlayer;
import oblaria.api.ar.Overlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native engine's overlay renderer (oblaria.api.ar.Overlay$Native), as a
 * Robolectric shadow. Nothing is drawn: it keeps which overlays are loaded (a readable local file
 * or an http(s) URL) and which marker ids they are linked to, reports their states through
 * ARPlayer (Loading, then Ready or Invalid; Destroyed on unload), and turns a click on the preview
 * into taps on the overlays linked to tracked markers, with the first link of an HTML page.
 */
@Implements(className = "oblaria.api.ar.Overlay$Native", isInAndroidSdk = false)
public class ShadowOverlayNative {

    private static final int LOADING = 1;
    private static final int READY = 2;
    private static final int DESTROYED = 4;
    private static final int INVALID = 5;
    private static final Pattern LINK = Pattern.compile("href\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    /** A loaded overlay's resource and the marker ids it is linked to. */
    private static final class Loaded {
        final String resource;
        final Set<String> links = ConcurrentHashMap.newKeySet();

        Loaded(final String resource) {
            this.resource = resource;
        }
    }

    /** Loaded overlays, by identity. */
    private static final Map<Overlay, Loaded> loaded = Collections.synchronizedMap(new IdentityHashMap<>());
    private static volatile boolean visualFeedback;

    /** Called by the stand-in camera when a preview starts: a click on it taps the overlays. */
    static void onPreviewStarted(final View preview) {
        preview.setClickable(true);
        preview.setOnClickListener(view -> tap());
    }

    private static void tap() {
        final Set<String> tracked = ShadowLocalImageRecognizerNative.tracked();
        final List<Overlay> overlays;
        synchronized (loaded) {
            overlays = new ArrayList<>(loaded.keySet());
        }
        for (Overlay overlay : overlays) {
            final Loaded entry = loaded.get(overlay);
            if (entry == null || Collections.disjoint(entry.links, tracked)) continue;
            relay("onOverlayTap", overlay);
            final String href = overlay.getType() == Overlay.Type.Html ? firstLink(entry.resource) : null;
            if (href != null) relay("onOverlayUrlLoad", overlay, ClassParameter.from(String.class, href));
        }
    }

    private static String firstLink(final String resource) {
        try {
            final Matcher link = LINK.matcher(new String(Files.readAllBytes(new File(resource).toPath()), StandardCharsets.UTF_8));
            return link.find() ? link.group(1) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void relay(final String name, final Overlay overlay, final ClassParameter<?>... extra) {
        final ClassParameter<?>[] parameters = new ClassParameter<?>[extra.length + 1];
        parameters[0] = ClassParameter.from(Overlay.class, overlay);
        System.arraycopy(extra, 0, parameters, 1, extra.length);
        ReflectionHelpers.callStaticMethod(ARPlayer.class, name, parameters);
    }

    private static void state(final Overlay overlay, final int state) {
        relay("onOverlayStateChange", overlay, ClassParameter.from(int.class, state));
    }

    private static boolean load(final Overlay overlay, final String resource) {
        state(overlay, LOADING);
        final boolean remote = resource.startsWith("http://") || resource.startsWith("https://");
        if (!remote && !new File(resource).canRead()) {
            state(overlay, INVALID);
            return false;
        }
        loaded.put(overlay, new Loaded(resource));
        state(overlay, READY);
        return true;
    }

    @Implementation
    protected static boolean loadHtml(final Overlay overlay, final String resource) {
        return load(overlay, resource);
    }

    @Implementation
    protected static boolean load3D(final Overlay overlay, final String resource) {
        return load(overlay, resource);
    }

    @Implementation
    protected static boolean loadMedia(final Overlay overlay, final String resource, final boolean loop, final boolean chroma,
                                       final boolean billboard, final float r, final float g, final float b, final float a,
                                       final float threshold) {
        return load(overlay, resource);
    }

    @Implementation
    protected static boolean isLoaded(final Overlay overlay) {
        return loaded.containsKey(overlay);
    }

    @Implementation
    protected static boolean unload(final Overlay overlay) {
        if (loaded.remove(overlay) == null) return false;
        state(overlay, DESTROYED);
        return true;
    }

    @Implementation
    protected static boolean link(final Overlay overlay, final String target) {
        final Loaded entry = loaded.get(overlay);
        if (entry == null || target == null) return false;
        entry.links.add(target);
        return true;
    }

    @Implementation
    protected static boolean unlink(final Overlay overlay, final String target) {
        final Loaded entry = loaded.get(overlay);
        return entry != null && entry.links.remove(target);
    }

    @Implementation
    protected static boolean isLinked(final Overlay overlay, final String target) {
        final Loaded entry = loaded.get(overlay);
        return entry != null && entry.links.contains(target);
    }

    @Implementation
    protected static void setVisualFeedbackEnabled(final boolean enabled) {
        visualFeedback = enabled;
    }

    @Implementation
    protected static boolean isVisualFeedbackEnabled() {
        return visualFeedback;
    }
}
