package stub.engine;

import oblaria.internal.mdl.ModelDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native engine's marker database (oblaria.internal.mdl.ModelDatabase$Native),
 * as a Robolectric shadow: an ordered list of markers (id, type, picture path), saved to and read
 * from its path one line a marker, and switched on for recognition by activate(). It calls back
 * into ModelDatabase as the native side does.
 */
@Implements(className = "oblaria.internal.mdl.ModelDatabase$Native", isInAndroidSdk = false)
public class ShadowModelDatabaseNative {

    static final class Marker {
        final String id;
        final boolean is3D;
        final String path;

        Marker(final String id, final boolean is3D, final String path) {
            this.id = id;
            this.is3D = is3D;
            this.path = path;
        }
    }

    private static final int INVALID_FILE = 409;

    private static final List<Marker> markers = new CopyOnWriteArrayList<>();
    private static volatile ModelDatabase db;
    private static volatile String path;
    private static volatile boolean active;

    /** The markers recognition may look for: none unless the database is open and active. */
    static List<Marker> activeMarkers() {
        return db != null && active ? new ArrayList<>(markers) : new ArrayList<>();
    }

    private static void relay(final String name, final ClassParameter<?>... extra) {
        final ClassParameter<?>[] parameters = new ClassParameter<?>[extra.length + 1];
        parameters[0] = ClassParameter.from(ModelDatabase.class, db);
        System.arraycopy(extra, 0, parameters, 1, extra.length);
        ReflectionHelpers.callStaticMethod(ModelDatabase.class, name, parameters);
    }

    @Implementation
    protected static void open(final String filepath, final ModelDatabase obj) {
        db = obj;
        path = filepath;
        active = false;
        markers.clear();
        final File file = new File(filepath);
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    final String[] fields = line.split("\t", 3);
                    if (fields.length == 3) markers.add(new Marker(fields[0], fields[1].equals("3D"), fields[2]));
                }
            } catch (IOException e) {
                markers.clear();
            }
        }
        relay("onOpen");
    }

    @Implementation
    protected static void close() {
        relay("onClose");
        markers.clear();
        active = false;
        db = null;
        path = null;
    }

    @Implementation
    protected static void save() {
        if (path == null) return;
        final StringBuilder lines = new StringBuilder();
        for (Marker marker : markers) {
            lines.append(marker.id).append('\t').append(marker.is3D ? "3D" : "2D").append('\t').append(marker.path).append('\n');
        }
        try {
            Files.write(new File(path).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        relay("onSave");
    }

    private static void add(final String filepath, final String markerId, final boolean is3D) {
        int code = 0;
        try {
            if (!is3D && ImageIO.read(new File(filepath)) == null) code = INVALID_FILE;
        } catch (IOException e) {
            code = INVALID_FILE;
        }
        if (code == 0) markers.add(new Marker(markerId, is3D, filepath));
        relay("onAdd", ClassParameter.from(String.class, markerId), ClassParameter.from(int.class, code));
    }

    @Implementation
    protected static void add2D(final String filepath, final String markerId) {
        add(filepath, markerId, false);
    }

    @Implementation
    protected static void add3D(final String filepath, final String markerId) {
        add(filepath, markerId, true);
    }

    @Implementation
    protected static void remove(final String markerId) {
        markers.removeIf(marker -> marker.id.equals(markerId));
        relay("onRemove", ClassParameter.from(String.class, markerId), ClassParameter.from(int.class, 0));
    }

    @Implementation
    protected static String at(final int idx) {
        final List<Marker> list = new ArrayList<>(markers);
        return idx >= 0 && idx < list.size() ? list.get(idx).id : null;
    }

    @Implementation
    protected static int size() {
        return markers.size();
    }

    @Implementation
    protected static boolean contains(final String markerId) {
        for (Marker marker : markers) {
            if (marker.id.equals(markerId)) return true;
        }
        return false;
    }

    @Implementation
    protected static String getPath() {
        return path;
    }

    @Implementation
    protected static boolean activate() {
        if (db == null) return false;
        active = true;
        relay("onActivate");
        return true;
    }

    @Implementation
    protected static boolean deactivate() {
        if (db == null) return false;
        active = false;
        relay("onDeactivate");
        return true;
    }
}
