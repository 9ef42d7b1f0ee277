package oblaria.internal.network;

/**
 * A failed request: the HTTP status (or 1 for a timeout, 2 for another I/O failure) and the
 * response's message.
 */
public final class ResponseError {

    private final int code;
    private final String message;

    public ResponseError(final int code, final String message) {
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
