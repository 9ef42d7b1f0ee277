/*
 * Every output method here has an empty body, so logging calls anywhere in the program print
 * nothing. isEnabled reports false, and the attribute lookup returns placeholders.
 */
package oblaria.internal.utils;

public final class Logger {

    private final static String CLASS_FORMAT = "OBLARIA: {%s}";
    private final static String METHOD_FORMAT = "%s(%d): ";

    private final static boolean IS_ENABLED = false;
    static boolean isEnabled() {
        return false;
    }

    static String[] getLoggingAttributes() {
        return new String[]{"Unknown", "Unknown"};
    }

    /**
     * With no arguments the string is returned as is, so a lone "%" is never parsed as a format.
     * Otherwise, "" + string turns a null pattern into "null" before formatting.
     */
    static String format(String string, final Object... arguments) {
        if (null == arguments || 0 == arguments.length) {
            return string;
        }

        return String.format("" + string, arguments);
    }

    public static void d(final String string, final Object... arguments) {
    }

    public static void i(final String string, final Object... arguments) {
    }

    public static void w(final String string, final Object... arguments) {
    }

    public static void e(final String string, final Object... arguments) {
    }

    public static void e(final Exception exception) {
    }

    public static void unimplemented(final Object... args) {
    }
}
