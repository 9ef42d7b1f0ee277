package oblaria.api.ar;

import android.net.Uri;
import android.text.TextUtils;

import oblaria.internal.Loader;
import oblaria.internal.utils.Logger;

import java.util.Objects;

/**
 * This class is an abstract representation of an overlay that will be placed as an
 * augmented reality object in the scene.
 */
public final class Overlay {

    /**
     * <p>This enumeration define the list of supported content to add as an augmented reality object to a scene.</p>
     * Each type is identified by an alias used in its JSON representation.
     */
    public enum Type {
        /**
         * A digital content described as an HTML document.
         */
        Html("html"),
        /**
         * Digital content described by a video.
         */
        Video("video"),
        /**
         * Digital content described by a three-dimensional model.
         */
        Model3D("nant_3d"),
        /**
         * Digital content described in a chroma format similar to the green screen.
         */
        Chroma("chroma"),
        /**
         * Unknown has no alias, so from() never matches it and only returns it as the fallback.
         * Its toString() returns null.
         */
        Unknown(null);

        Type(String alias) {
            this.alias = alias;
        }

        final static String TYPE_HTML = "html";
        final static String TYPE_VIDEO = "video";
        final static String TYPE_MODEL_3D = "nant_3d";
        final static String TYPE_CHROMA = "chroma";
        private final String alias;

        /**
         * Matches the alias without regard to case, so "HTML" gives Html. A null or unmatched
         * alias gives Unknown, never null.
         */
        public static Type from(String alias) {
            for (Type value : Type.values()) {
                // The empty check skips Unknown, whose null alias would otherwise be dereferenced
                // here.
                if (!TextUtils.isEmpty(value.alias) && value.alias.equalsIgnoreCase(alias)) {
                    Logger.i("%s -> %s", alias, value.toString());
                    return value;
                }
            }

            Logger.w("Can't find associated action type for %s", alias);
            return Unknown;
        }

        /**
         * Returns the alias used for JSON representation.
         * @return String
         */
        public String toString() {
            // This is the JSON alias, not the constant name, so Model3D prints "nant_3d" and
            // Unknown prints null.
            return alias;
        }
    }

    /**
     * An enumeration describing the list of available state for an overlay.
     * @see oblaria.api.ar.Overlay.Builder#build()
     * @see oblaria.api.ar.Overlay.OnOverlayListener#onStateChange(Overlay)
     */
    public enum State {
        /**
         * Represents an overlay that isn't yet initialized.
         */
        Unknown(0),
        /**
         * Represents an overlay loading.
         */
        Loading(1),
        /**
         * Represents a valid overlay loaded and ready to be used.
         */
        Ready(2),
        /**
         * Represents a valid overlay reaching the end of its media.
         */
        EndOfMediaReached(3),
        /**
         * Represents a valid overlay released from memory.
         */
        Destroyed(4),
        /**
         * Represents an invalid overlay that can't be displayed.
         */
        Invalid(5);

        /**
         * The numeric code runs 0 to 5 in declaration order and is what from(int) maps back from.
         */
        final int value;

        State(int value) {
            this.value = value;
        }

        /*package*/
        static State from(int value) {
            for (State s : State.values()) {
                if (s.value == value) {
                    Logger.d("%d -> %s", value, s);
                    return s;
                }
            }

            Logger.w("Can't find associated value for %d", value);
            return null;
        }
    }

    /**
     * Builder used to create and load overlays, optionally configuring chroma key, loop and billboard properties.
     *
     * @see oblaria.api.ar.Overlay.Builder#setColorKey(float, float, float, float)
     */
    public static class Builder {
        private final Overlay overlay;

        /**
         * Creates a brand new overlay builder.
         *
         * @param type of the overlay to build.
         * @param uri  of the overlay resource.
         */
        public Builder(Type type, Uri uri) {
            // The builder wraps a single Overlay. Every setter changes that instance, and build()
            // returns that same object.
            overlay = new Overlay(type, uri);
        }

        /**
         * Set chromakey information used to remove a color from the scene. This information is used only
         * for chroma overlays.
         * The RGB values are used to determine which color should be removed from the scene, and are
         * provided in a 0 to 255 range.
         * The threshold represents the amount of tint of the selected color that we want to handle or remove.
         *
         * @param red       red component.
         * @param green      green component.
         * @param blue       blue component.
         * @param threshold  color threshold.
         * @return Overlay.Builder
         */
        public Builder setColorKey(float red, float green, float blue, float threshold) {
            // The RGB values are stored in the 0 to 255 range and only divided by 255 in load().
            // The threshold is kept and passed unscaled.
            overlay.red = red;
            overlay.green = green;
            overlay.blue = blue;
            overlay.threshold = threshold;
            return this;
        }

        /**
         * Media contents (such as videos or animated models) can be played just one time or cyclically using this setter.
         * @see oblaria.api.ar.Overlay.OnOverlayListener
         *
         * @param loop value.
         * @return Overlay.Builder
         */
        @SuppressWarnings("unused")
        public Builder setLoop(boolean loop) {
            overlay.loop = loop;
            return this;
        }

        /**
         * This property allows you to turn on/off the <b>is_billboard</b> overlay property.
         *
         * @param billboard is an advanced ad configurable property.
         * @return Overlay.Builder
         */
        @SuppressWarnings("unused")
        public Builder setBillboard(boolean billboard) {
            overlay.billboard = billboard;
            return this;
        }

        /**
         * Creates and loads the media connected to the overlay.
         * @return Overlay, or null if the overlay is invalid or can't be loaded.
         */
        public Overlay build() {
            Logger.i("Loading overlay..");
            // The Overlay constructor is private, so this is the only place a null type or URI can
            // be rejected. Failure is reported by returning null, not by throwing.
            if (overlay.type == null || overlay.uri == null) {
                Logger.w("The overlay type or URI is invalid.");
                return null;
            }

            // Loading runs synchronously on the calling thread through the native call chosen by
            // type.
            if (!overlay.load()) {
                Logger.w("The overlay is not ready.");
                return null;
            }

            Logger.i("Overlay loaded.");
            return overlay;
        }
    }

    /**
     * Listener to use to handle changes in overlays associated to a scene.
     */
    public static abstract class OnOverlayListener {
        /**
         * Callback fired when an event connected to the overlay lifecycle is fired.
         * @param overlay the overlay that is affected by the state change.
         */
        public void onStateChange(Overlay overlay) {
            Logger.unimplemented(overlay);
        }

        /**
         * Callback fired when the overlay is tapped.
         * @param overlay the overlay that is affected by the state change.
         */
        public void onClick(Overlay overlay) {
            Logger.unimplemented(overlay);
        }

        /**
         * Callback fired when the overlay requested to navigate using a URL.
         * @param overlay the overlay that is affected by the state change.
         * @param href the link provided by the overlay content.
         */
        public void onUrlLoad(Overlay overlay, String href) {
            Logger.unimplemented(overlay, href);
        }
    }

    static {
        // Runs once when Overlay is initialized, so Loader is constructed before any Native call
        // made through this class.
        new Loader();
    }

    private final Type type;
    private final Uri uri;
    /**
     * Starts as Unknown and changes only through the package-private setState().
     */
    private State state = State.Unknown;

    /**
     * These fields are set by Builder and passed to the native side only inside load(), so
     * changing them after build() is not forwarded by this class.
     */
    boolean loop;
    float red;
    float green;
    float blue;
    float threshold;
    boolean billboard;

    private Overlay(Type type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    /**
     * Returns the Overlay type set at creation time.
     *
     * @return Type
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the Overlay state at a given time.
     * @return State
     *
     * @see oblaria.api.ar.Overlay.OnOverlayListener
     */
    public State getState() {
        return state;
    }

    /*package*/
    void setState(State state) {
        this.state = state;
    }

    /**
     * Returns the Overlay URI set at creation time.
     *
     * @return Uri
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * Check for equality between overlays.
     *
     * @param obj an overlay instance.
     * @return true if obj is an overlay and has same type and uri as this.
     */
    public boolean equals(Object obj) {
        // Only type and URI take part in equality. Loop, colour key, billboard and state are
        // ignored.
        if (obj == null) {
            return false;
        }

        if (obj instanceof Overlay) {
            Overlay that = (Overlay) obj;
            return that.getType() == type && that.getUri().equals(uri);
        }

        return false;
    }

    /**
     * Built from the same type and uri as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, uri);
    }

    private boolean load() {
        String resource = resource();
        // A URI with no path and no http or https scheme yields an empty resource, so loading
        // fails before any native call.
        if (TextUtils.isEmpty(resource)) {
            Logger.w("Invalid resource.");
            return false;
        }

        boolean ret = false;
        Logger.i("Loading %s overlay from %s", type.toString(), resource);
        switch (type) {
            case Html:
                ret = Native.loadHtml(this, resource);
                break;
            case Video:
                // Video sends chroma=false and a zeroed colour key, so loop and billboard are the
                // only options that reach the native side.
                ret = Native.loadMedia(this, resource, loop, false, billboard, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                break;
            case Chroma:
                // Scales the stored 0 to 255 components to 0 to 1, so 255 becomes 1.0 and 128
                // becomes about 0.502. Alpha is always 0 and the threshold is sent unscaled.
                ret = Native.loadMedia(this, resource, loop, true, billboard, red / 255.0f, green / 255.0f, blue / 255.0f, 0.0f,
                        threshold);
                break;
            case Model3D:
                ret = Native.load3D(this, resource);
                break;
            // Unknown ends up here with no native call. ret stays false, so build() returns null.
            default:
                break;
        }

        Logger.i("Loading %s overlay from %s %s", type.toString(), resource,
                ret ? "completed" : "failed");

        return ret;
    }

    /*package*/
    boolean unload() {
        return Native.unload(this);
    }

    /*package*/
    boolean isLoaded() {
        return Native.isLoaded(this);
    }

    /*package*/
    Overlay link(String target) {
        // Returns this even when linking fails, and the failure is only logged. Use isLinked() to
        // learn the outcome.
        if (!Native.link(this, target)) {
            Logger.e("Can't link with %s", target);
        }
        return this;
    }

    /*package*/
    Overlay unlink(String target) {
        if (!Native.unlink(this, target)) {
            Logger.e("Can't unlink from %s", target);
        }
        return this;
    }

    /*package*/
    boolean isLinked(String target) {
        return Native.isLinked(this, target);
    }

    // Remote resources are passed as full URLs, local ones as paths
    private String resource() {
        if (!TextUtils.isEmpty(uri.getScheme())
                && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            return uri.toString();
        } else {
            return uri.getPath();
        }
    }

    /*package*/
    static void setVisualFeedbackEnabled(boolean enabled) {
        Logger.i(String.valueOf(enabled));
        Native.setVisualFeedbackEnabled(enabled);
    }

    /*package*/
    static boolean isVisualFeedbackEnabled() {
        return Native.isVisualFeedbackEnabled();
    }

    // Native method bindings
    /*package*/
    final static class Native {
        static native boolean loadHtml(Overlay overlay, String resource);

        static native boolean load3D(Overlay overlay, String resource);

        /**
         * The argument order is r, g, b, a in the 0 to 1 range, followed by an unscaled threshold.
         */
        static native boolean loadMedia(Overlay overlay, String resource, boolean loop, boolean chroma, boolean billboard, float r,
                                        float g, float b, float a, float threshold);

        static native boolean isLoaded(Overlay overlay);

        static native boolean unload(Overlay overlay);

        static native boolean link(Overlay overlay, String target);

        static native boolean unlink(Overlay overlay, String target);

        static native boolean isLinked(Overlay overlay, String target);

        static native void setVisualFeedbackEnabled(boolean enabled);

        static native boolean isVisualFeedbackEnabled();
    }
}
