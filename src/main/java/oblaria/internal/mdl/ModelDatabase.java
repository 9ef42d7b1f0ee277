/*
 * Java front end for a native marker database. open validates the path and constructs an instance
 * that passes itself to Native.open. add, remove and the other operations check their inputs in
 * Java, then call static native methods that take no instance. The static onOpen, onAdd, onRemove
 * and similar methods forward events to the instance's OnDatabaseListener, and Error.from turns
 * their integer result codes into Error values.
 */
package oblaria.internal.mdl;

import android.text.TextUtils;

import oblaria.api.ar.ARPackage;
import oblaria.internal.Loader;
import oblaria.internal.utils.Logger;

import java.io.File;

public final class ModelDatabase {
    /**
     * Every callback has a default body that only logs it as unimplemented, so a subclass
     * overrides just the events it handles.
     */
    public abstract static class OnDatabaseListener {
        public void onOpen(final ModelDatabase db) {
            Logger.unimplemented(db);
        }

        public void onClose(final ModelDatabase db) {
            Logger.unimplemented(db);
        }

        public void onSave(final ModelDatabase db) {
            Logger.unimplemented(db);
        }
        // In urma adaugarii unui marker. Poate adauga sau nu cu succes.
        public void onAdd(final ModelDatabase db, final String markerId, final Error error) {
            Logger.unimplemented(db, markerId, error);
        }
        // In urma stergerii unui markerului. Poate sterge sau nu cu succes.
        public void onRemove(final ModelDatabase db, final String markerId, final Error error) {
            Logger.unimplemented(db, markerId, error);
        }

        public void onActivate(final ModelDatabase db) {
            Logger.unimplemented(db);
        }

        public void onDeactivate(final ModelDatabase db) {
            Logger.unimplemented(db);
        }
    }

    /**
     * Each constant matches result codes either by an inclusive range (Failed: 401 to 408) or by
     * an explicit list (Ok: 0, InvalidFile: 409 and 502); Unknown matches nothing and serves only
     * as the fallback.
     */
    public enum Error {
        Ok(0),
        Failed(401, 408),
        InvalidFile(new int[]{409, 502}),
        Unknown;

        Error() {
        }

        Error(int codes[]) {
            this.codes = new int[codes.length];
            System.arraycopy(codes, 0, this.codes, 0, codes.length);
        }

        Error(int code) {
            this.codes = new int[1];
            codes[0] = code;
        }

        /**
         * Field initializers run before each constructor body, so this null and the -1 bounds
         * below do not overwrite values set by the constructors despite appearing after them.
         */
        int[] codes = null;

        Error(int start, int end) {
            this.start = start;
            this.end = end;
        }

        int start = -1, end = -1;

        /**
         * Checks constants in declaration order, testing the range when both bounds are set and
         * the list otherwise; e.g. 405 gives Failed, 502 gives InvalidFile, and 450 falls through
         * to Unknown with a warning.
         */
        static Error from(final int code) {
            for (Error error : Error.values()) {
                if (error.start != -1 && error.end != -1) {
                    if (code >= error.start && code <= error.end) {
                        Logger.i("%d -> %s", code, error.name());
                        return error;
                    }
                } else if (error.codes != null) {
                    for (int value : error.codes) {
                        if (value == code) {
                            Logger.i("%d -> %s", code, error.name());
                            return error;
                        }
                    }
                }
            }

            Logger.w("Code " + code + " wasn't found. Consider unknown.");
            return Unknown;
        }

        public boolean isSuccess() {
            return this == Ok;
        }
    }

    static {
        new Loader();
    }

    private final OnDatabaseListener listener;

    /**
     * The listener is assigned before Native.open runs, so it is already in place if onOpen is
     * delivered during that call.
     */
    private ModelDatabase(final String path, final OnDatabaseListener listener) {
        final long start = System.currentTimeMillis();
        this.listener = listener;
        Native.open(path, this);
        Logger.i("Completed in %dms.", System.currentTimeMillis() - start);
    }

    public static ModelDatabase open(final String path, final OnDatabaseListener listener) {
        // A null or empty path yields null instead of an instance, so callers must check the
        // result.
        if (path == null || path.isEmpty())
            return null;
        return new ModelDatabase(path, listener);
    }

    public void close() {
        final long start = System.currentTimeMillis();
        Native.close();
        Logger.i("Completed in %dms.", System.currentTimeMillis() - start);
    }

    public void save() {
        final long start = System.currentTimeMillis();
        Native.save();
        Logger.i("Completed in %dms.", System.currentTimeMillis() - start);
    }

    /**
     * Checks run in order: an empty path or a missing file gives InvalidFile, and an empty or
     * already present marker id gives Failed. Only then is Marker3D sent to add3D and every other
     * type to add2D. The returned Ok reflects only these Java checks; the int code later given to
     * onAdd is mapped separately.
     */
    public Error add(final String filepath, final String markerId, final ARPackage.Marker.Type type) {
        final long start = System.currentTimeMillis();

        if (TextUtils.isEmpty(filepath))
            return Error.InvalidFile;

        File file = new File(filepath);

        if (!file.exists())
            return Error.InvalidFile;

        if (TextUtils.isEmpty(markerId))
            return Error.Failed;

        if (contains(markerId)) {
            Logger.w("Item " + markerId + " is already added to db.");
            return Error.Failed;
        }

        // A null type throws a NullPointerException here, after all the other checks have passed.
        switch (type) {
            case Marker3D:
                Native.add3D(filepath, markerId);
                break;
            default:
                Native.add2D(filepath, markerId);
                break;
        }

        final long duration = System.currentTimeMillis() - start;

        // Adds slower than one second are logged as warnings, e.g. 1200 ms, while 800 ms is logged
        // as info.
        if (duration > 1000) {
            Logger.w("Completed (%s) in %dms.", filepath, duration);
        } else {
            Logger.i("Completed (%s) in %dms.", filepath, duration);
        }

        return Error.Ok;
    }

    public Error remove(final String markerId) {
        final long start = System.currentTimeMillis();

        if (TextUtils.isEmpty(markerId))
            return Error.Failed;

        // Removing an id that is not present is reported as Failed without calling native code.
        if (!contains(markerId)) {
            Logger.w("Item " + markerId + " is not in db");
            return Error.Failed;
        }

        Native.remove(markerId);
        Logger.i("Completed in %dms.", System.currentTimeMillis() - start);
        return Error.Ok;
    }

    public String at(final int idx) {
        return Native.at(idx);
    }

    public int size() {
        return Native.size();
    }

    public boolean contains(final String markerId) {
        Logger.d(markerId);
        return Native.contains(markerId);
    }

    public String getPath() {
        return Native.getPath();
    }

    public boolean activate() {
        return Native.activate();
    }

    public boolean deactivate() {
        return Native.deactivate();
    }

    static final class Native {
        static native void open(String filepath, ModelDatabase db);
        static native void close();
        static native void save();

        static native void add2D(String filepath, String markerId);
        static native void add3D(String filepath, String markerId);
        static native void remove(String markerId);
        static native String at(int idx);
        static native int size();
        static native boolean contains(String markerId);
        static native String getPath();
        static native boolean activate();
        static native boolean deactivate();
    }

    /**
     * Each callback below ignores a null db and a db opened without a listener.
     */
    static void onOpen(final ModelDatabase db) {
        if (db != null && db.listener != null)
            db.listener.onOpen(db);
    }

    static void onClose(final ModelDatabase db) {
        if (db != null && db.listener != null)
            db.listener.onClose(db);
    }

    static void onSave(final ModelDatabase db) {
        if (db != null && db.listener != null)
            db.listener.onSave(db);
    }

    /**
     * The native integer code is converted with Error.from, so an unmapped code reaches the
     * listener as Unknown.
     */
    static void onAdd(final ModelDatabase db, final String markerId, final int code) {
        if (db != null && db.listener != null)
            db.listener.onAdd(db, markerId, Error.from(code));
    }

    static void onRemove(final ModelDatabase db, final String markerId, final int code) {
        if (db != null && db.listener != null)
            db.listener.onRemove(db, markerId, Error.from(code));
    }

    static void onActivate(final ModelDatabase db) {
        if (db != null && db.listener != null)
            db.listener.onActivate(db);
    }

    static void onDeactivate(final ModelDatabase db) {
        if (db != null && db.listener != null)
            db.listener.onDeactivate(db);
    }

    /**
     * These hooks only log the database as unimplemented and forward nothing to the listener.
     */
    protected static void onEnable(final ModelDatabase db) {
        Logger.unimplemented(db);
    }

    protected static void onRename(final ModelDatabase db) {
        Logger.unimplemented(db);
    }

    protected static void onMerge(final ModelDatabase db) {
        Logger.unimplemented(db);
    }

    protected static void onStartTransaction(final ModelDatabase db) {
        Logger.unimplemented(db);
    }

    protected static void onStopTransaction(final ModelDatabase db) {
        Logger.unimplemented(db);
    }
}
