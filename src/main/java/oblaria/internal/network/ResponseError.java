package oblaria.internal.network;

/**
 * A failed request: the HTTP status (or 1 for a timeout, 2 for another I/O failure) and the
 * response's message.
 */
public final class ResponseError extends oblaria.api.Error {

    public ResponseError(final int code, final String message) {
        super(code, message);
    }
}
