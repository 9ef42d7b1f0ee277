package oblaria.api;

/**
 * Error details delivered to the listeners: a code (an HTTP status, or a local failure code) and
 * a message.
 */
public class Error {

    private final int code;
    private final String message;

    public Error(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
