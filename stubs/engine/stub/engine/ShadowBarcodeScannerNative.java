package stub.engine;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import oblaria.internal.recognition.BarcodeScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the native engine's barcode scanner (oblaria.internal.recognition.BarcodeScanner
 * $Native), as a Robolectric shadow: while started and the stand-in camera previews, it decodes
 * the camera's picture with ZXing every 200 ms and calls the scanner's onScanned(text, symbology)
 * once for each code that comes into view.
 */
@Implements(className = "oblaria.internal.recognition.BarcodeScanner$Native", isInAndroidSdk = false)
public class ShadowBarcodeScannerNative {

    private static final long PERIOD_MILLIS = 200;

    private static volatile Thread thread;

    @Implementation
    protected static void start(final BarcodeScanner scanner) {
        final Thread scanning = new Thread(() -> scan(scanner), "stub-barcode-scanner");
        scanning.setDaemon(true);
        thread = scanning;
        scanning.start();
    }

    @Implementation
    protected static void stop() {
        final Thread scanning = thread;
        thread = null;
        if (scanning != null) scanning.interrupt();
    }

    @Implementation
    protected static boolean isStarted() {
        return thread != null;
    }

    private static void scan(final BarcodeScanner scanner) {
        String inView = null;
        while (thread == Thread.currentThread()) {
            final Result result = decode(ShadowCameraNative.picture());
            final String text = result == null ? null : result.getText();
            if (text != null && !text.equals(inView) && thread == Thread.currentThread()) {
                ReflectionHelpers.callInstanceMethod(scanner, "onScanned",
                        ClassParameter.from(String.class, text),
                        ClassParameter.from(int.class, symbology(result.getBarcodeFormat())));
            }
            inView = text;
            try {
                Thread.sleep(PERIOD_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Result decode(final BufferedImage picture) {
        if (picture == null) return null;
        final int width = picture.getWidth();
        final int height = picture.getHeight();
        final int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The native symbology code of a format, as BarcodeScanner.Symbology lists them; 0 for others. */
    static int symbology(final BarcodeFormat format) {
        switch (format) {
            case EAN_8: return 512;
            case EAN_13: return 1024;
            case UPC_A: return 2048;
            case UPC_E: return 4096;
            case CODE_39: return 8192;
            case CODE_93: return 16384;
            case CODE_128: return 32768;
            case QR_CODE: return 65536;
            case CODABAR: return 131072;
            default: return 0;
        }
    }
}
