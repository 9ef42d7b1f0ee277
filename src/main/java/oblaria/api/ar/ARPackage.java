/*
 * Represents an AR package in one of two modes. A read-only package is built from an archive Uri.
 * extract unzips it into a new directory and reads index.json into Items, each holding a Marker
 * and its raw overlay JSON. A writable package starts empty and gets its Items through add. After
 * extraction, inflate builds any missing overlays from that JSON and links each overlay to its
 * marker id; deflate unloads them, and discard deletes the directory and resets the extracted
 * state so extract can run again. The items list, the output directory and the two flags are the
 * state these calls share, and isReadOnly decides which branch each method takes.
 */
package oblaria.api.ar;

import android.net.Uri;
import android.text.TextUtils;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Augmented Reality Package
 */
public final class ARPackage {

    public static final String AR_PACKAGE_MIME_TYPE = "application/vnd.nant.ar-package.draft";
    public static final String AR_MARKER_3D_EXTENSION = "3dtrk";
    public static final String AR_MARKER_2D_EXTENSION = "jpg";

    /**
     * extract reads this file from the root of the unzipped directory.
     */
    private static final String JSON_INDEX_FILE = "index.json";
    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_URI = "uri";
    private static final String JSON_FIELD_TYPE = "type";
    private static final String JSON_FIELD_LOOP = "loop";
    private static final String JSON_FIELD_BILLBOARD = "billboard";
    private static final String JSON_FIELD_TRANSPARENT = "transparent";
    private static final String JSON_FIELD_THRESHOLD = "threshold";
    private static final String JSON_FIELD_ITEMS = "items";
    private static final String JSON_FIELD_OVERLAY = "overlay";
    private static final String JSON_FIELD_MARKER = "marker";
    /**
     * Same key as JSON_FIELD_ID: at the top level of index.json it holds the package id, and
     * inside an item it holds the marker id.
     */
    private static final String JSON_FIELD_MARKER_ID = "id";
    /**
     * A random id for a writable package. For a read-only package it stays null until extract
     * copies it from index.json, where a missing key gives an empty string.
     */
    private String id;
    /**
     * The timestamped extraction directory. It is set only by a successful read-only extract, is
     * reset to null by discard, and stays null for writable packages.
     */
    private File output;

    public static class Marker {

        public enum Type {

            Marker2D("2D"),
            Marker3D("3D");

            private final String type;

            Type(String type) {
                this.type = type;
            }

            @Override
            public String toString() {
                return type;
            }

            /**
             * Matches without regard to case, so "3d" gives Marker3D. A null, empty or unknown
             * alias matches nothing, logs a warning and falls back to Marker2D.
             */
            public static Type from(String alias) {

                for (Type type : Type.values()) {

                    if (!TextUtils.isEmpty(type.type) && type.type.equalsIgnoreCase(alias)) {

                        Logger.i("%s -> %s", alias, type.toString());

                        return type;
                    }

                }

                Logger.w("Can't find associated marker type for %s", alias);

                return Marker2D;

            }

        }

        private final String id;
        private final String path;
        private final Type type;

        /**
         * Keeps the id from index.json so that ids reported against a marker can be mapped back to
         * the item that holds it; the public constructor makes a random id instead.
         */
        Marker(Uri path, String id, Type type) {
            this.id = id;
            this.path = path.getPath();
            this.type = type;
        }

        /**
         * Instantiates a new marker.
         *
         * @param path the path
         * @param type the type
         */
        public Marker(Uri path, Type type) {
            this.id = Utils.getRandomUDID().toString();
            this.path = path.getPath();
            this.type = type;
        }

        /**
         * Returns ID of the marker needed to map it with an Overlay.
         *
         * @return the id
         */
        public String getId() {
            return id;
        }

        /**
         * Returns file path of the marker.
         *
         * @return the path
         */
        public String getPath() {
            return path;
        }

        /**
         * Returns associated with this market type Type.Marker2D or Type.Marker3D.
         *
         * @return the type
         */
        public Type getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {

            if (o == null) {
                return false;
            }

            if (o instanceof Marker) {

                Marker marker = (Marker) o;

                return marker.getPath().equals(path) && marker.getId().equals(id);

            } else {
                return false;
            }

        }

        /**
         * Built from the same path and id as equals.
         */
        @Override
        public int hashCode() {
            return Objects.hash(path, id);
        }
    }

    /**
     * Pairs a marker with its overlay. Items read from a package carry only raw overlay JSON until
     * inflate builds the overlay; items built by the public constructors carry the overlay
     * directly, or none at all.
     */
    public static class Item {

        private final Marker marker;
        private JSONObject json;
        private Overlay overlay;

        /**
         * Used only by extract; the overlay stays null here until inflate fills it from json.
         */
        private Item(Marker marker, JSONObject json) {
            this.marker = marker;
            this.json = json;
        }

        public Item(Marker marker, Overlay overlay) {
            this.marker = marker;
            this.overlay = overlay;
        }

        public Item(Marker marker) {
            this.marker = marker;
        }

        /**
         * Gets the marker.
         *
         * @return the marker
         */
        public Marker getMarker() {
            return marker;
        }

        /**
         * Gets an overlay.
         *
         * @return the overlay
         */
        public Overlay getOverlay() {
            return overlay;
        }

    }

    /**
     * Copy-on-write, so loops in inflate, deflate and getItem run over a snapshot and are not
     * disturbed by adds on another thread.
     */
    private final List<Item> items = new CopyOnWriteArrayList<>();
    private final AtomicBoolean isExtracted = new AtomicBoolean(false);
    /**
     * True for a package opened from a Uri and false for one built empty. When false, extract
     * skips unzipping, add accepts items, inflate builds nothing from JSON, deflate does nothing
     * and discard keeps the items.
     */
    private final AtomicBoolean isReadOnly = new AtomicBoolean(true);
    Uri uri;

    /**
     * Instantiates a new {@link ARPackage package}.
     *
     * @param uri the uri of a AR Package (bundle)
     */
    public ARPackage(Uri uri) {
        // id stays null here until extract reads it from index.json.
        this.uri = uri;
        this.isReadOnly.set(true);
    }

    /**
     * Instantiates a new, empty {@link ARPackage package}.
     */
    public ARPackage() {
        this.id = Utils.getRandomUDID().toString();
        this.isReadOnly.set(false);
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        if (o instanceof ARPackage) {

            if (uri == null) {
                return false;
            }

            Uri uri = ((ARPackage) o).uri;

            if (uri != null) {
                return this.uri.equals(uri);
            } else {
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * Built from the uri, as equals is.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }

    /**
     * The directory must exist. A writable package returns true without unzipping and without
     * setting isExtracted. A read-only package is unzipped only once; later calls return true
     * until discard resets the flag, and each failure deletes the partial directory.
     */
    synchronized boolean extract(File temp) {

        if (temp == null || !temp.exists()) {

            Logger.e("Directory is invalid");

            return false;

        }

        if (!isReadOnly.get()) {
            return true;
        }

        Logger.i(temp.getAbsolutePath());

        if (!isExtracted.get()) {

            // The directory is named by the current time in milliseconds. If it already exists,
            // mkdir fails and extraction returns false.
            output = new File(temp, String.valueOf(System.currentTimeMillis()));

            if (!output.mkdir()) {

                Logger.e("Can't create %s", output.getAbsolutePath());

                return false;

            }

            // On a failed unzip the partly written directory is removed, so no stale directory is
            // left behind for the next attempt.
            if (!Utils.ZipUtils.unzip(uri, Uri.fromFile(output))) {

                Logger.e("Can't unzip %s to %s", uri.toString(), output.getAbsolutePath());

                Utils.FileUtils.delete(output);

                return false;

            }

            JSONObject json;

            try {

                // The archive must hold index.json at its root. When it is missing or can't be
                // parsed, the unzipped directory is deleted and isExtracted stays false.
                String index = Utils.FileUtils.read(output, JSON_INDEX_FILE);

                if (index == null) {
                    throw new JSONException(JSON_INDEX_FILE + " is missing");
                }

                json = new JSONObject(index);

            } catch (JSONException e) {

                Logger.e(e);

                Utils.FileUtils.delete(output);

                return false;

            }

            id = json.optString(JSON_FIELD_ID);

            JSONArray items = json.optJSONArray(JSON_FIELD_ITEMS);

            // A missing or empty items array still counts as success, but the package then has no
            // items.
            if (items != null && items.length() > 0) {

                JSONObject jsonItem;
                JSONObject jsonOverlay;
                Marker marker;

                for (int i = 0; i < items.length(); i++) {

                    jsonItem = items.optJSONObject(i);

                    // Entries that are not JSON objects are skipped without a warning.
                    if (jsonItem == null) {
                        continue;
                    }

                    Logger.d("Add marker: %s", jsonItem.toString());

                    File file = new File(output, jsonItem.optString(JSON_FIELD_MARKER).replace("file:///", ""));

                    // An entry such as "../a.jpg" resolves outside output and is skipped, so
                    // markers are only read from inside the package.
                    if (!isInside(output, file)) {

                        Logger.w("Marker path is outside of the package: %s", jsonItem.optString(JSON_FIELD_MARKER));

                        continue;

                    }

                    // A missing marker id gives an empty string. getItem rejects an empty id, so
                    // such an item can't be found by id.
                    String id = jsonItem.optString(JSON_FIELD_MARKER_ID);

                    jsonOverlay = jsonItem.optJSONObject(JSON_FIELD_OVERLAY);

                    marker = new Marker(Uri.fromFile(file), id, Marker.Type.from(jsonItem.optString(JSON_FIELD_TYPE)));

                    // Only the raw overlay JSON is kept here; inflate builds the overlay later,
                    // once it is called.
                    this.items.add(new Item(marker, jsonOverlay));

                }

            }

        }

        isExtracted.set(true);

        return true;

    }

    /**
     * Returns the result of deleting the directory. Clearing the items of a read-only package lets
     * the next extract rebuild them from index.json instead of adding them twice.
     */
    synchronized boolean discard() {

        boolean result = Utils.FileUtils.delete(output);

        output = null;

        isExtracted.set(false);

        deflate();

        if (isReadOnly.get()) {
            items.clear();
        }

        return result;

    }

    synchronized boolean isExtracted() {
        return isExtracted.get();
    }

    /**
     * Call this after extract, because overlays are resolved against output. An overlay that comes
     * back null is not linked, and the next call tries to build it again.
     */
    void inflate() {

        for (Item item : items) {

            if (isReadOnly.get() && item.overlay == null) {
                item.overlay = inflate(output, item.json);
            }

            if (item.overlay != null) {
                item.overlay.link(item.marker.getId());
            }

        }

    }

    /**
     * Only overlays of read-only packages are unloaded; the overlays of a writable package are
     * left as they are.
     */
    void deflate() {

        if (isReadOnly.get()) {
            for (Item item : items) {

                if (item.overlay != null) {
                    item.overlay.unload();
                }

            }
        }

    }

    /**
     * Resolves the overlay path against the extraction directory; a "file" Uri that is left after
     * "file:///" is cut is checked by its own path. A path inside the package that exists becomes a
     * file Uri. A path inside the package that is missing is kept as parsed; an https URL ends up
     * here, because the File built from it stays under base. A path outside with no scheme or a
     * "file" scheme is rejected. Any other path is used as given.
     */
    private Overlay inflate(File base, JSONObject json) {

        if (json == null) {

            Logger.i("Empty JSON");

            return null;

        }

        Logger.d("Inflate the overlay from JSON %s", json);

        Overlay.Type type = Overlay.Type.from(json.optString(JSON_FIELD_TYPE));
        String uri = json.optString(JSON_FIELD_URI).replace("file:///", "");

        Logger.d("%s: %s", type.toString(), uri);

        Uri path;

        Uri parsed = Uri.parse(uri);
        File file = "file".equalsIgnoreCase(parsed.getScheme()) && parsed.getPath() != null
                ? new File(parsed.getPath()) : new File(base, uri);

        if (isInside(base, file)) {
            if (file.exists()) {
                path = Uri.fromFile(file);
            } else {
                path = parsed;
            }
        } else if (TextUtils.isEmpty(parsed.getScheme()) || "file".equalsIgnoreCase(parsed.getScheme())) {

            Logger.w("Overlay path is outside of the package: %s", uri);

            return null;

        } else {
            path = parsed;
        }

        Overlay.Builder builder = new Overlay.Builder(type, path);

        // Both flags default to false when the key is missing or is not a boolean.
        builder.setLoop(json.optBoolean(JSON_FIELD_LOOP, false));
        builder.setBillboard(json.optBoolean(JSON_FIELD_BILLBOARD, false));

        // A missing or unparsable threshold logs the error and falls back to 0, because
        // Float.valueOf("") throws NumberFormatException.
        if (type == Overlay.Type.Chroma) {

            float threshold = 0f;

            try {

                threshold = Float.valueOf(json.optString(JSON_FIELD_THRESHOLD));

            } catch (NumberFormatException e) {

                Logger.e(e);

            }

            // Expects three comma-separated numbers. For example, "0, 1, 0" sets r=0, g=1 and b=0
            // with the threshold above; any other count of parts or any bad number leaves the
            // overlay without a color key.
            String keys = json.optString(JSON_FIELD_TRANSPARENT);

            if (!TextUtils.isEmpty(keys)) {

                String[] numbers = keys.split(",");

                if (numbers.length == 3) {

                    try {

                        float r = Float.valueOf(numbers[0].trim());
                        float g = Float.valueOf(numbers[1].trim());
                        float b = Float.valueOf(numbers[2].trim());

                        builder.setColorKey(r, g, b, threshold);

                        Logger.i("Color key is set to (%f, %f, %f), threshold = %f", r, g, b, threshold);

                    } catch (NumberFormatException e) {
                        Logger.e(e);
                    }

                } else {

                    Logger.w("Color key can't be parsed");

                }

            } else {

                Logger.w("Color key is not set");

            }

        }

        return builder.build();

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding a trailing
     * separator keeps /data/out2 from counting as inside /data/out. The base itself counts as
     * inside, and an IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {

        try {

            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);

        } catch (IOException e) {

            Logger.e(e);

            return false;

        }

    }

    /**
     * Returns the live list rather than a copy, so a change made through it changes the package's
     * items directly.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Adds a marker to the use as internal builder.
     *
     * @param item the marker to add
     * @return the {@link ARPackage package}
     */
    public ARPackage add(Item item) {

        // On a read-only package the item is dropped without a warning; this is returned either
        // way so calls can be chained.
        if (!isReadOnly.get()) {
            items.add(item);
        }

        return this;

    }

    String getId() {
        return id;
    }

    /**
     * Compares marker ids without regard to case and returns the first match. A null or empty id
     * returns null.
     */
    Item getItem(String id) {

        if (TextUtils.isEmpty(id)) {

            Logger.w("Marker ID is invalid");

            return null;

        }

        Logger.d("Looking for marker: %s", id);

        for (Item item : items) {

            if (item.getMarker().getId().equalsIgnoreCase(id)) {

                Logger.d("Found");

                return item;

            }

        }

        Logger.d("Not found");

        return null;

    }

    /**
     * Null before extract, after discard, and always for a writable package.
     */
    File getDirectory() {
        return output;
    }

}
