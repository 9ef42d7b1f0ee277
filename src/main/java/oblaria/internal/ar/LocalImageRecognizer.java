/*
 * Wraps a native image recognizer as a lazily created singleton. start passes fixed tracking flags
 * and the cached tracking-marker count to native code, and stop shuts it down. The started state
 * is read back from native code each time rather than kept in Java. The static onRecognize,
 * onTrackingStart and onTrackingLost methods forward events to whichever listeners are set on the
 * singleton, so instance() must have been called before those methods run.
 */
package oblaria.internal.ar;

import oblaria.internal.Loader;
import oblaria.internal.utils.Logger;

public final class LocalImageRecognizer {
    final static public int MAX_NUM_TRACKING_MARKERS_DEFAULT = 1;

    final private static boolean ENABLE_TRACKING = true;
    final private static boolean ENABLE_REPEATING_MARKERS = false;

    /**
     * Requested count, kept in Java while stopped and handed to Native.start; while running, the
     * native value is the one reported.
     */
    private int numTrackingMarkers = MAX_NUM_TRACKING_MARKERS_DEFAULT;
    private OnRecognitionListener onRecognitionListener;
    private OnTrackingListener onTrackingListener;
    private static LocalImageRecognizer instance;

    static {
        // Runs a Loader when the class is initialized, before any Native method here can be
        // called.
        new Loader();
    }

    public static LocalImageRecognizer instance() {
        // Created on the first call and reused afterwards, so every caller shares one recognizer
        // and its listeners.
        if (instance == null)
            instance = new LocalImageRecognizer();

        return instance;
    }

    private LocalImageRecognizer() {
    }

    public boolean start() {
        Logger.i("Starting..");

        if (!isStarted()) {
            Native.start(ENABLE_TRACKING, ENABLE_REPEATING_MARKERS, numTrackingMarkers);
            Logger.i("Started.");
            // Returns the native started state after the call rather than assuming the start
            // succeeded.
            return isStarted();
        } else {
            Logger.w("Already started.");
            return isStarted();
        }
    }

    public boolean stop() {
        Logger.i("Stopping..");

        if (isStarted()) {
            Native.stop();
            Logger.i("Stopped.");
            return !isStarted();
        } else {
            Logger.w("Wasn't started.");
            // Stopping a recognizer that is not running counts as success.
            return true;
        }
    }

    public boolean isStarted() {
        return Native.isStarted();
    }

    /**
     * Accepts only 1 to getMaxNumTrackingMarkers(); e.g. with a native maximum of 4, values 0 and
     * 5 return false and leave the count unchanged, while 3 is stored and, if running, applied to
     * the native recognizer at once.
     */
    public boolean setNumTrackingMarkers(final int value) {
        if (value < 1)
            return false;

        if (value > getMaxNumTrackingMarkers())
            return false;

        numTrackingMarkers = value;

        if (isStarted())
            Native.setNumTrackingMarkers(numTrackingMarkers);

        return true;
    }

    public int getNumTrackingMarkers() {
        // While running, the native count is returned; while stopped, the cached one that the next
        // start will use.
        return isStarted() ? Native.getNumTrackingMarkers() : numTrackingMarkers;
    }

    public int getMaxNumTrackingMarkers() {
        return Native.getMaxNumTrackingMarkers();
    }

    public LocalImageRecognizer setOnRecognitionListener(final OnRecognitionListener listener) {
        Logger.i((listener != null) ? "Listener set to " + listener.toString() : "Listener removed");
        onRecognitionListener = listener;
        return this;
    }

    public LocalImageRecognizer setOnTrackingListener(final OnTrackingListener listener) {
        Logger.i((listener != null) ? "Listener set to " + listener.toString() : "Listener removed");
        onTrackingListener = listener;
        return this;
    }

    /**
     * Notificare referitoare la identificarea unui marker.
     *
     * @param markerId Id-ul markerului identificat.
     */
    static void onRecognize(final String markerId) {
        // Dereferences the static instance, so it throws if instance() was never called; with no
        // listener set, the event is only logged.
        Logger.i(markerId);
        if (instance.onRecognitionListener != null)
            instance.onRecognitionListener.onRecognition(markerId);
    }

    /**
     * Notificare referitoare la inceperea trackerului vizual.
     *
     * @param markerId Id-ul markerului urmarit.
     */
    static void onTrackingStart(final String markerId) {
        Logger.i(markerId);
        if (instance.onTrackingListener != null)
            instance.onTrackingListener.onTracking(markerId, true);
    }

    /**
     * Notificare referitoare la oprirea trackerului vizual.
     *
     * @param markerId Id-ul markerului pierdut.
     */
    static void onTrackingLost(final String markerId) {
        Logger.i(markerId);
        if (instance.onTrackingListener != null)
            instance.onTrackingListener.onTracking(markerId, false);
    }

    static class Native {
        static native void start(boolean enableTracking, boolean enableRepeatingMarkers, int numTrackingMarkers);

        static native void stop();

        static native boolean isStarted();

        static native int getMaxNumTrackingMarkers();

        static native int getNumTrackingMarkers();

        static native boolean setNumTrackingMarkers(int value);
    }

    public interface OnTrackingListener {
        /**
         * Trackerul a pus in evidenta sau a pierdut un marker.
         *
         * @param markerId      Id-ul markerului evidentiat.
         * @param hasRecognized Flag-ul daca markerul a fost evidentiat cu succes sau a fost
         *                      pierdut.
         *                      {@code true}: markerul a fost evidentiat cu succes.
         *                      {@code false}: markerul a fost pierdut.
         */
        void onTracking(final String markerId, boolean hasRecognized);
    }

    public interface OnRecognitionListener {
        /**
         * Identificare marker.
         *
         * @param markerId Id-ul markerului identificat.
         */
        void onRecognition(final String markerId);
    }
}
