/*
 * Static helpers for reading files, streams and URIs into bytes, downloading an HTTP body to a
 * file, JPEG encoding and bitmap decoding, and unzipping. Others handle files and assets, device
 * ids, string joining, MIME parsing, native library loading and posting to the main thread. The
 * nested classes share no state. Most I/O failures are caught, logged and reported as null, false
 * or an empty string, so callers must check return values rather than expect exceptions.
 */
package oblaria.internal.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Utils {

    public static final class UriUtils {

        public static byte[] toByteArray(final Uri path) {
            if (null == path || TextUtils.isEmpty(path.toString())) {
                return null;
            }

            final File file = new File(path.getPath());

            InputStream stream;

            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException exception) {
                Logger.e(exception);
                return null;
            }

            try {
                // The finally block closes the file whether or not the copy succeeds, because
                // StreamUtils leaves the stream open.
                return StreamUtils.toByteArray(stream);
            } finally {
                close(stream);
            }
        }
    }

    public static final class StreamUtils {
        /**
         * Reads until end of stream, up to 1024 bytes per read. An empty stream gives an empty
         * array, and an IOException discards what was read and yields null. The caller keeps
         * ownership of the stream and must close it.
         */
        public static byte[] toByteArray(final InputStream stream) {
            if (null == stream) {
                return null;
            }

            final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            final int bufferSize = 1024;
            final byte[] buffer = new byte[bufferSize];

            try {
                int length;
                while ((length = stream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, length);
                }
            } catch (IOException exception) {
                Logger.e(exception);
                return null;
            }

            return byteBuffer.toByteArray();
        }

        /**
         * Copies the response body to the file at path and returns true only when the copy and
         * both closes succeed. Progress is a percentage of getContentLength: with a length of
         * 10000, it is 40 after 4096 bytes and 81 after 8192. A line is logged only when the
         * percentage rises.
         */
        public static boolean stream(final HttpURLConnection connection, final String path) {
            long total = connection.getContentLength();
            long downloaded = 0;

            InputStream is;
            try {
                is = connection.getInputStream();
            } catch (IOException exception) {
                Logger.e(exception);
                return false;
            }

            FileOutputStream os;
            try {
                // FileOutputStream creates or truncates the target. If it cannot be opened, the
                // input stream is closed before returning false.
                os = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                Logger.e(e.getMessage());
                close(is);
                return false;
            }

            byte[] buffer = new byte[4096];

            int progress;

            int previous = 0;
            int length;
            try {
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);

                    // downloaded is a long, so downloaded * 100 stays exact for bodies over about
                    // 21 MB, where an int product would overflow.
                    downloaded += length;
                    progress = (int) ((downloaded * 100) / total);

                    if (progress > previous) {
                        Logger.i("Streaming %s: %d%%", connection.getURL().toString(), progress);
                    }
                    previous = progress;
                }
            } catch (IOException exception) {
                Logger.e(exception);
                close(os);
                close(is);
                return false;
            }

            try {
                os.close();
                is.close();
                return true;
            } catch (IOException exception) {
                Logger.e(exception);
            }

            return false;
        }
    }

    public static final class BitmapUtils {
        private final static int DEFAULT_COMPRESSION_RATE = 30;

        public static byte[] toByteArray(final Bitmap bitmap) {
            if (null == bitmap) {
                return null;
            }

            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_COMPRESSION_RATE, output);

            return output.toByteArray();
        }

        /**
         * Writes the bitmap as JPEG to path, creating or overwriting the file. Returns false for
         * an empty path, or when the file cannot be opened or closed.
         */
        public static boolean save(final Bitmap bitmap, final String path) {
            if (TextUtils.isEmpty(path)) {
                return false;
            }

            FileOutputStream output;
            try {
                output = new FileOutputStream(new File(path));
            } catch (FileNotFoundException exception) {
                Logger.e(exception);
                return false;
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_COMPRESSION_RATE, output);

            try {
                output.flush();
                output.close();
            } catch (IOException exception) {
                Logger.e(exception);
                return false;
            }

            return true;
        }

        /**
         * Returns null for a null URL, an I/O failure, or data that BitmapFactory cannot decode.
         * The finally block runs on every path, including when opening failed and stream is still
         * null.
         */
        public static Bitmap read(final URL path) {
            if (null != path) {
                InputStream stream = null;
                try {
                    stream = path.openConnection().getInputStream();
                    return BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    Logger.e(e);
                } finally {
                    close(stream);
                }
            }

            return null;
        }

        public static Bitmap read(final String path) {
            final Uri uri = Uri.parse(path);

            if (TextUtils.isEmpty(uri.toString())) {
                return null;
            }

            final File file = new File(uri.getPath());

            InputStream stream = null;
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException exception) {
                Logger.e(exception);
                return null;
            }
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                close(stream);
            }
        }

        public static Bitmap read(final InputStream stream) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    public static final class ZipUtils {

        /**
         * Extracts every entry into the output folder, overwriting files of the same name, and
         * returns false on the first error. Files already extracted by then stay on disk.
         */
        public static boolean unzip(final Uri input, final Uri output) {
            final long start = System.currentTimeMillis();

            final File source = new File(input.getPath());
            final File destination = new File(output.getPath());

            ZipInputStream zis;
            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
            } catch (FileNotFoundException exception) {
                Logger.e(exception);
                return false;
            }

            // Create a buffer for reading the files
            final byte[] buf = new byte[102400];

            FileOutputStream os = null;
            try {
                ZipEntry ze;
                // iterate through each item in the zip file
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(destination, ze.getName());

                    // Reject entries that would be written outside the destination folder
                    final String root = destination.getCanonicalPath();
                    final String target = file.getCanonicalPath();
                    // The separator suffix matters. With root /data/out, the entry "../outside/x"
                    // resolves to /data/outside/x, which starts with "/data/out" but not with
                    // "/data/out/", so it is rejected and the whole unzip fails.
                    if (!target.equals(root) && !target.startsWith(root + File.separator)) {
                        throw new IOException("Entry outside of destination: " + ze.getName());
                    }

                    // A file entry can arrive before any entry for its folder, so its parent
                    // folder is created here too.
                    File directoryToEnsure = ze.isDirectory() ? file : file.getParentFile();

                    if (!directoryToEnsure.isDirectory() && !directoryToEnsure.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + directoryToEnsure.getAbsolutePath());
                    }

                    if (ze.isDirectory()) {
                        continue;
                    }

                    os = new FileOutputStream(file);
                    int count;
                    Logger.i("extracting " + file.getPath());

                    // On a ZipInputStream, read returns -1 at the end of the current entry, not
                    // the archive, so each pass copies exactly one entry.
                    while ((count = zis.read(buf)) != -1) {
                        os.write(buf, 0, count);
                    }

                    os.close();
                    Logger.i("extracted: " + file.getPath());
                }

                zis.close();
            } catch (IOException exception) {
                Logger.e(exception);
                close(os);
                close(zis);
                return false;
            }

            Logger.i("Completed in %d ms", (System.currentTimeMillis() - start));

            return true;
        }
    }

    public static final class FileUtils {
        /**
         * Lines are joined with '\n' and the result is trimmed, so "a\r\nb\n" becomes "a\nb". A
         * missing file gives null, and after a read error the text gathered so far is still
         * returned.
         */
        public static String read(final File folder, final String name) {
            final File file = new File(folder, name);

            if (file.exists()) {
                StringBuilder text = new StringBuilder();

                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }

                    br.close();
                } catch (IOException exception) {
                    Logger.e(exception);
                }

                return text.toString().trim();
            }

            return null;
        }

        /**
         * Deletes depth first, because a non-empty folder cannot be removed. Only the top-level
         * result is returned, so a child that stays behind shows up as the folder failing.
         */
        public static boolean delete(final File file) {
            if (null == file) {
                return false;
            }

            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    delete(child);
                }
            }

            return file.delete();
        }

        /**
         * Same recursion for a path string, but an empty path is ignored and a failure is only
         * logged.
         */
        public static void delete(final String path) {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            final File file = new File(path);
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    delete(child);
                }
            }

            if (!file.delete()) {
                Logger.w("Can't delete " + path);
            }
        }

        /**
         * Cuts at the last dot: "archive.tar.gz" gives "archive.tar", "README" stays unchanged,
         * and ".profile" gives "".
         */
        public static String getName(final File file) {
            final int pos = file.getName().lastIndexOf(".");
            return pos >= 0 ? file.getName().substring(0, pos) : file.getName();
        }

        /**
         * "archive.tar.gz" gives "gz", and a name without a dot gives "".
         */
        public static String getExtension(final File file) {
            final int pos = file.getName().lastIndexOf(".");
            return pos >= 0 ? file.getName().substring(pos + 1, file.getName().length()) : "";
        }

        /**
         * getDir creates this app-private folder if needed and returns the same folder on every
         * call, so its contents persist.
         */
        public static File getTemporaryFolder(Context context) {
            return context.getDir("resources", Context.MODE_PRIVATE);
        }
    }

    public static final class AssetsUtils {
        /**
         * Copies the asset into the cache directory under the same name and returns that path.
         * Returns "" when the asset can't be opened or copied.
         */
        public static String extract(final Context context, final String name) {
            AssetManager assetManager = context.getAssets();

            String tempName = "";
            InputStream in = null;
            OutputStream out = null;

            try {
                in = assetManager.open(name);
                // The name is set before the output is opened, which is why the catch must reset
                // it to "" to signal failure.
                tempName = context.getCacheDir() + "/" + name;
                out = new FileOutputStream(tempName);

                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                in.close();
                out.flush();
                out.close();
            } catch (Exception exception) {
                Logger.e(exception);
                close(in);
                close(out);
                tempName = "";
            }

            Logger.i(tempName);

            return tempName;
        }
    }

    /**
     * Closes a stream that may be null; an error is only logged.
     */
    private static void close(final Closeable closeable) {
        if (null == closeable) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException exception) {
            Logger.e(exception);
        }
    }

    /**
     * Returns "" rather than null when the system ANDROID_ID is null, shorter than 15 characters,
     * or equal to the single value listed here.
     */
    public static String getDeviceUDID(final Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);

        if (udid == null
            || udid.equals("9774d56d682e549c")
            || udid.length() < 15) {
            udid = "";
        }
        return udid;
    }

    /**
     * Returns a new random value on every call, unlike the device id.
     */
    public static UUID getRandomUDID() {
        return UUID.randomUUID();
    }

    /**
     * The delimiter goes before every element except the first: ["a","b","c"] with "-" gives
     * "a-b-c", and an empty list gives "".
     */
    public static String concatenate(final List<String> strings, final String delimiter) {
        final StringBuilder builder = new StringBuilder();

        String sep = "";
        for (String s : strings) {
            builder.append(sep).append(s);
            sep = delimiter;
        }

        return builder.toString();
    }

    public static String concatenate(final List<String> strings) {
        return concatenate(strings, ",");
    }

    /**
     * Caps at Integer.MAX_VALUE: 5000000000 gives 2147483647, while 42 passes through unchanged.
     */
    public static int Long2Int(long value) {
        return value < Integer.MAX_VALUE ? (int) value : Integer.MAX_VALUE;
    }

    public static class MimeType {
        /**
         * Splits on runs of '/' and ';'. "Text/HTML; charset=utf-8" yields media type "text" and
         * type "html", and later parts are ignored. A missing part is empty: "video" gives type "".
         */
        private final static Pattern mimePattern = Pattern.compile("[/;]++");

        public static MimeType parse(final String mimeType) {
            // Null or blank input gives a MimeType with both parts empty, never null.
            if (null == mimeType || 0 == mimeType.trim().length()) {
                return new MimeType("", "");
            }

            final String[] mimeTypeParts = mimePattern.split(mimeType.trim());

            return new MimeType(mimeTypeParts.length > 0 ? mimeTypeParts[0] : "",
                    mimeTypeParts.length > 1 ? mimeTypeParts[1] : "");
        }

        private MimeType(final String mediaType, final String type) {
            // Stored lower-cased and trimmed, so " Text " and "text" are equal.
            this.mediaType = mediaType.toLowerCase().trim();
            this.type = type.toLowerCase().trim();
        }

        final private String mediaType;
        final private String type;

        public String getMediaType() {
            return mediaType;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Returns false instead of throwing when System.loadLibrary raises UnsatisfiedLinkError for a
     * missing library or NullPointerException for a null name.
     */
    public static boolean loadLibrary(final String library) {
        boolean loaded;
        try {
            System.loadLibrary(library);
            loaded = true;
        } catch (UnsatisfiedLinkError | NullPointerException exception) {
            loaded = false;
            Logger.e(library + " fails to load");
        }

        return loaded;
    }

    /**
     * Always posts, even from the main thread, so this method returns first and the runnable runs
     * later on the main looper.
     */
    public static void runOnUiThread(final Runnable runnable) {
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
