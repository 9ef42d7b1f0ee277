package oblaria.api.ar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import id.analytics.api.event.Action;

import oblaria.api.Camera;
import oblaria.api.Engine;
import oblaria.api.recognition.Recognizer;
import oblaria.internal.analytics.Recognition;
import oblaria.internal.analytics.Tracking;
import oblaria.internal.ar.LocalImageRecognizer;
import oblaria.internal.mdl.ModelDatabase;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extension of the built-in, local image recognition, allows displaying different types of content over recognized marker of the world. Support also same content types as overlays.
 */
public final class ARPlayer {

    public static class ARPlayerException extends RuntimeException {

        enum Condition {

            EngineError("Engine is invalid"),
            CameraError("Camera is invalid or not ready:"),
            ViewError("AR View is invalid"),
            MultipleInstances("Can't instantiate another AR Player, release already instantiated one."),
            InvalidState("AR Player is already released");

            final String message;

            Condition(String message) {
                this.message = message;
            }

        }

        private ARPlayerException(Condition condition) {
            super(condition.message);
        }

    }

    /**
     * Listener to be notified when marker changed it state.
     *
     * @see ARPlayer#setOnTrackingEventListener(OnTrackingEventListener)
     * @see ARPlayer#setOnRecognitionEventListener(OnRecognitionEventListener)
     */
    public interface OnTrackingEventListener {

        /**
         * The method which will be called by the framework to notify that the marker has changed its state.
         *
         * @param event the event with detailed information about recognition
         */
        void onTrackingEvent(TrackingEvent event);

    }

    /**
     * Listener to be notified when a marker is recognized.
     *
     * @see ARPlayer#setOnTrackingEventListener(OnTrackingEventListener)
     * @see ARPlayer#setOnRecognitionEventListener(OnRecognitionEventListener)
     */
    public interface OnRecognitionEventListener {

        /**
         * The method which will be called by the framework to notify that a marker was recognized.
         *
         * @param event the event with detailed information about recognition
         */
        void onRecognitionEvent(RecognitionEvent event);

    }

    public static class RecognitionEvent {

        private final ARPackage ar;
        private final ARPackage.Marker marker;

        RecognitionEvent(ARPackage ar, ARPackage.Marker marker) {
            this.ar = ar;
            this.marker = marker;
        }

        /**
         * Returns the recognized marker.
         *
         * @return the recognized marker
         */
        public ARPackage.Marker getMarker() {
            return marker;
        }

        /**
         * Returns the loaded ARPackage the marker belongs to.
         *
         * @return the package of the marker
         */
        public ARPackage getPackage() {
            return ar;
        }

    }

    public static class TrackingEvent extends RecognitionEvent {

        public enum Type {
            Start,
            Stop
        }

        private final Type type;

        TrackingEvent(ARPackage ar, ARPackage.Marker marker, Type type) {
            super(ar, marker);
            this.type = type;
        }

        public Type getType() {
            return type;
        }

    }

    private static final String MDL_FILENAME = "temp.mdl";

    /**
     * Only one player can exist at a time. create() throws while it is set, and release() clears
     * it.
     */
    private static ARPlayer instance;

    private final UUID id = Utils.getRandomUDID();

    private final List<ARPackage> packages = new CopyOnWriteArrayList<>();
    private final File output;

    private ModelDatabase db;
    private Camera camera;
    private ARView view;
    private Engine engine;

    private Action action;
    private Tracking tracking;

    private OnTrackingEventListener onTrackingEventListener;
    private OnRecognitionEventListener onRecognitionEventListener;

    private Overlay.OnOverlayListener onOverlayListener;

    private ARPlayer(Engine engine, Camera camera, ARView view) {

        this.engine = engine;
        this.camera = camera;
        this.view = view;
        // The app-private "resources" directory holds both the extracted packages and the MDL
        // file.
        this.output = engine.getContext().getDir("resources", Context.MODE_PRIVATE);

    }

    /**
     * Creates the single ARPlayer instance and opens its model database.
     *
     * @param engine the recognition engine to be used
     * @param camera the connected camera providing the preview
     * @param view   the view where all the tracked content will be rendered
     */
    public static synchronized ARPlayer create(Engine engine, Camera camera, ARView view) {

        // The single-instance check runs before argument checks, so a second create() fails even
        // with valid arguments.
        verify(ARPlayerException.Condition.MultipleInstances, instance == null);

        verify(ARPlayerException.Condition.EngineError, engine != null);
        // The camera must already be connected when the player is created.
        verify(ARPlayerException.Condition.CameraError, camera != null && camera.isConnected());
        verify(ARPlayerException.Condition.ViewError, view != null);

        instance = new ARPlayer(engine, camera, view).prepare();

        return instance;

    }

    /**
     * Opens the MDL at resources/temp.mdl. An already open database only produces a warning.
     */
    private synchronized ARPlayer prepare() {

        if (db != null) {
            Logger.w("MDL is already open");
        }

        db = ModelDatabase.open(new File(output, MDL_FILENAME).getAbsolutePath(), null);

        return this;

    }

    /**
     * Starts recognition session and local image recognition internally.
     *
     * @return the ARPlayer
     */
    public synchronized ARPlayer start() {

        // Checks the static singleton, not this object. After release() every guarded call throws
        // InvalidState.
        verify(ARPlayerException.Condition.InvalidState, instance != null);

        // A preview that fails to start is logged, and the session still starts.
        if (!camera.isPreviewing()) {
            camera.startPreview(view);
        }

        if (!camera.isPreviewing()) {
            Logger.e("Camera can't start preview.");
        }

        // The session timing and tracking record are created once and reset only in stop().
        // Calling start() again keeps the existing ones.
        if (action == null) {
            action = (Action) new Action("AR Session", "AR%20Package").addTiming("AR Session", "Start");
        }

        if (tracking == null) {
            tracking = new Tracking();
        }

        if (db == null) {

            Logger.e("MDL is invalid.");

        } else if (!db.activate()) {

            Logger.e("MDL couldn't be activated for local image recognition.");

        }

        onLocalImageTrackingListener = new LocalImageRecognizer.OnTrackingListener() {

            @Override
            public void onTracking(String id, boolean start) {

                Logger.i("%s: %s", (start) ? "Start tracking" : "Stop tracking", id);

                if (TextUtils.isEmpty(id)) {
                    Logger.w("Marker ID is empty");
                    return;
                }

                // Searches every loaded package in load order. If two packages share a marker id,
                // the first one wins.
                Pair<ARPackage, ARPackage.Item> result = getResult(id);

                if (result == null) {
                    return;
                }

                ARPackage ar = result.first;
                ARPackage.Item item = result.second;
                ARPackage.Marker marker = item.getMarker();

                if (item == null || ar == null) {
                    Logger.w("Can't find marker with ID = %s", id);
                    return;
                }

                // Read once: stop() clears it while this callback may still be running.
                final Tracking tracking = ARPlayer.this.tracking;

                if (tracking == null) {
                    return;
                }

                if (start) {
                    // A marker is recorded for analytics only when tracking starts; an item without
                    // an overlay is recorded with the Unknown overlay type.
                    tracking.addMarker(marker.getId(), marker.getType(), item.getOverlay() != null ? item.getOverlay().getType() : Overlay.Type.Unknown, ar.getId());
                }

                tracking.addTiming("Tracking", ((start) ? "Start Tracking " : "Stop Tracking ") + item.getMarker().getId());

                if (onTrackingEventListener != null) {

                    TrackingEvent.Type type;

                    if (start) {
                        type = TrackingEvent.Type.Start;
                    } else {
                        type = TrackingEvent.Type.Stop;
                    }

                    // Called on the thread that delivers onTracking. Recognition events are
                    // instead passed through Utils.runOnUiThread.
                    onTrackingEventListener.onTrackingEvent(new TrackingEvent(ar, marker, type));

                }

            }
        };

        onLocalImageRecognitionListener = new LocalImageRecognizer.OnRecognitionListener() {

            @Override
            public void onRecognition(String id) {

                Logger.i(id);

                if (TextUtils.isEmpty(id)) {
                    Logger.w("Marker ID is empty");
                    return;
                }

                Pair<ARPackage, ARPackage.Item> result = getResult(id);

                if (result == null) {
                    return;
                }

                ARPackage ar = result.first;
                ARPackage.Marker marker = result.second.getMarker();

                if (marker == null || ar == null) {

                    Logger.w("Can't find marker with ID = %s", id);

                    return;
                }

                if (onRecognitionEventListener != null) {

                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The app may have cleared its listener since this was posted.
                            final OnRecognitionEventListener listener = onRecognitionEventListener;
                            if (listener != null) {
                                listener.onRecognitionEvent(new RecognitionEvent(ar, marker));
                            }
                        }
                    });

                }

                // Every recognition is reported with local set to true.
                engine.report(new Recognition(Recognizer.Type.Image)
                        .setMarkerId(marker.getId())
                        .setMarkerType(marker.getType())
                        .setPackageId(ar.getId())
                        .setLocal(true));

            }

        };

        // Listeners are attached before the recognizer starts so no early callback is missed.
        LocalImageRecognizer.instance().setOnTrackingListener(onLocalImageTrackingListener).setOnRecognitionListener(onLocalImageRecognitionListener).start();

        return this;

    }

    /**
     * Stops recognition session and local image recognition internally.
     *
     * @return the ARPlayer
     */
    public synchronized ARPlayer stop() {

        verify(ARPlayerException.Condition.InvalidState, instance != null);

        // Tracking is reported only when at least one marker was recorded.
        if (action != null) {
            engine.report(action.addTiming("AR Session", "End"));
            action = null;
        }

        if (tracking != null) {

            if (tracking.hasMarkers()) {
                engine.report(tracking);
            }

            tracking = null;

        }

        // Listeners are detached before stopping so no callback reaches a stopped session.
        if (!LocalImageRecognizer.instance().setOnRecognitionListener(null).setOnTrackingListener(null).stop()) {
            Logger.w("Can't stop local image recognition");
        }

        onLocalImageRecognitionListener = null;
        onLocalImageTrackingListener = null;

        if (!db.deactivate()) {
            Logger.w("The model data base couldn't be deactivated for local image recognition.");
        }

        Logger.i("Stopped");

        return this;

    }

    /**
     * Reflects the shared recognizer, not this player.
     */
    public boolean isStarted() {
        return LocalImageRecognizer.instance().isStarted();
    }

    public boolean setNumberOfTrackingMarkers(int number) {
        return LocalImageRecognizer.instance().setNumTrackingMarkers(number);
    }

    public int getNumberOfTrackingMarkers() {
        return LocalImageRecognizer.instance().getNumTrackingMarkers();
    }

    public int getMaxNumberOfTrackingMarkers() {
        return LocalImageRecognizer.instance().getMaxNumTrackingMarkers();
    }

    public UUID getId() {
        return id;
    }

    /**
     * Releases ARPlayer and underlying components, we recommend to always call this clear all underlying objects.
     */
    public synchronized void release() {

        verify(ARPlayerException.Condition.InvalidState, instance != null);

        // Stops only a running session. Packages are unloaded before the MDL closes because
        // unload() removes markers from it.
        if (isStarted() && stop().isStarted()) {
            Logger.w("Can't stop the player");
        }

        if (!unload()) {
            Logger.d("No packages were unloaded");
        }

        db.close();

        db = null;

        // Clearing the singleton lets create() be called again.
        instance = null;

        engine = null;
        camera = null;
        view = null;

        Logger.i("Released");

    }

    Camera getCamera() {
        return camera;
    }

    ARView getARView() {
        return view;
    }

    Engine getEngine() {
        return engine;
    }

    /**
     * Switches visual feedback of the tracking state on or off.
     *
     * @param enable if set to true will be shown
     */
    public ARPlayer setVisualFeedbackEnabled(boolean enable) {
        Logger.i(String.valueOf(enable));
        Overlay.setVisualFeedbackEnabled(enable);
        return this;
    }

    public boolean isVisualFeedbackEnabled() {
        return Overlay.isVisualFeedbackEnabled();
    }

    /**
     * Allows listening for new recognized markers.
     *
     * @param listener the listener to trigger on events.
     */
    public void setOnRecognitionEventListener(OnRecognitionEventListener listener) {
        onRecognitionEventListener = listener;
    }

    /**
     * Allows listening for tracking events.
     *
     * @param listener the listener to trigger on events.
     */
    public void setOnTrackingEventListener(OnTrackingEventListener listener) {
        onTrackingEventListener = listener;
    }

    public void setOnOverlayListener(Overlay.OnOverlayListener onOverlayListener) {
        this.onOverlayListener = onOverlayListener;
    }

    /**
     * Loads an AR package consisting from overlays with content for the markers and markers configurations itself.
     *
     * @param ar the package with content and markers
     * @return false if already loaded or invalid
     */
    public synchronized boolean load(ARPackage ar) {

        // Order matters. Markers are registered in the MDL under their ids before inflate() links
        // overlays to those same ids. That shared id is how getResult() maps recognizer callbacks
        // back to an item.
        long time = System.currentTimeMillis();

        verify(ARPlayerException.Condition.InvalidState, instance != null);

        if (ar == null) {

            Logger.w("Package is invalid");

            return false;

        }

        // Uses ARPackage.equals, so only packages with a uri can be found here. That is also why
        // ar.uri is non-null in the log below.
        if (packages.contains(ar)) {

            Logger.w("Package already loaded: %s", ar.uri.toString());

            return false;

        }

        if (!ar.extract(output)) {

            Logger.w("Package couldn't be extracted to %s", output.getAbsolutePath());

            return false;

        }

        ARPackage.Marker marker;

        for (ARPackage.Item item : ar.getItems()) {

            marker = item.getMarker();

            Logger.d("Adding marker %s: %s..", marker.getId(), marker.getPath());

            // A marker that fails to register is logged and loading continues.
            if (!db.add(marker.getPath(), marker.getId(), marker.getType()).isSuccess()) {
                Logger.w("Can't add marker to MDL");
            }

        }

        ar.inflate();

        Logger.i("Completed: %s in %d ms", (ar.uri != null) ? ar.uri.toString() : "LOCAL", System.currentTimeMillis() - time);

        // Adding to the list returns true, so a load that reaches this point reports success.
        return packages.add(ar);

    }

    /**
     * Unloads an Augmented Reality Package
     *
     * @param ar the Augmented Reality Package to unload
     * @return true of package was unloaded, false otherwise (not found or invalid input argument)
     */
    public synchronized boolean unload(ARPackage ar) {

        // Cleanup runs even if the package was never loaded. In that case only the return value is
        // false.
        verify(ARPlayerException.Condition.InvalidState, instance != null);

        if (ar == null) {
            Logger.w("Package is invalid");
            return false;
        }

        for (ARPackage.Item item : ar.getItems()) {

            if (!db.remove(item.getMarker().getId()).isSuccess()) {
                Logger.w("Can't remove marker %s from database", item.getMarker().getId());
            }

        }

        if (!ar.discard()) {
            Logger.w("Can't discard package: %s", (ar.uri != null) ? ar.uri.getPath() : "None");
        }

        ar.deflate();

        return packages.remove(ar);

    }

    /**
     * Unloads all loaded packages
     *
     * @return true if packages were unloaded, false if not a single one
     */
    public synchronized boolean unload() {

        verify(ARPlayerException.Condition.InvalidState, instance != null);

        if (packages.isEmpty()) {
            Logger.i("No packages to unload");
            return false;
        }

        // Iteration runs over a copy-on-write snapshot, so unload(pack) removing from packages
        // inside the loop does not throw.
        for (ARPackage pack : packages) {
            if (!unload(pack)) {
                Logger.w("Can't unload package: %s", (pack.uri != null) ? pack.uri.getPath() : "None");
            }
        }

        // Also drops any package whose removal failed.
        packages.clear();

        return true;

    }

    /**
     * Returns information about availability of the Augmented Reality Package inside the player
     *
     * @param ar the package which is loaded inside the player
     * @return true if the package is loaded
     */
    public boolean isLoaded(ARPackage ar) {

        if (ar == null) {
            Logger.w("Package is invalid");
            return false;
        }

        Logger.d("Looking for package: %s", (ar.uri != null) ? ar.uri.getPath() : "None");

        for (ARPackage entry : packages) {

            if (entry.equals(ar)) {
                Logger.d("Found");
                return true;
            }

        }

        Logger.d("Not found");

        return false;

    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ARPackage> getPackages() {
        return packages;
    }

    LocalImageRecognizer.OnRecognitionListener onLocalImageRecognitionListener;

    LocalImageRecognizer.OnTrackingListener onLocalImageTrackingListener;

    Pair<ARPackage, ARPackage.Item> getResult(String markerId) {

        if (TextUtils.isEmpty(markerId)) {
            Logger.w("Marker ID is invalid.");
            return null;
        }

        Logger.d("Looking for marker: %s", markerId);

        for (ARPackage ar : packages) {

            ARPackage.Item item = ar.getItem(markerId);

            if (item != null) {

                Logger.d("Found");

                return new Pair<>(ar, item);

            }

        }

        Logger.d("Not found");

        return null;

    }

    /**
     * Throws ARPlayerException when the statement is false and only logs when it holds.
     */
    static void verify(ARPlayerException.Condition condition, boolean statement) {

        if (!statement) {

            Logger.e("Condition %s reached.", condition.toString());

            throw new ARPlayerException(condition);

        } else {

            Logger.d("Condition %s is not reached.", condition.toString());

        }

    }

    /**
     * Routes overlay callbacks to the current player's listener. Events are dropped when there is
     * no player or listener; the overlay state is updated in any case.
     */
    static void onOverlayStateChange(Overlay overlay, int state) {
        if (overlay != null) {
            overlay.setState(Overlay.State.from(state));
        }
        if (overlay != null && instance != null && instance.onOverlayListener != null) {
            instance.onOverlayListener.onStateChange(overlay);
        }
    }

    static void onOverlayTap(Overlay overlay) {
        if (overlay != null && instance != null && instance.onOverlayListener != null) {
            instance.onOverlayListener.onClick(overlay);
        }
    }

    static void onOverlayUrlLoad(Overlay overlay, String url) {
        if (overlay != null && instance != null && instance.onOverlayListener != null) {
            instance.onOverlayListener.onUrlLoad(overlay, url);
        }
    }

}
