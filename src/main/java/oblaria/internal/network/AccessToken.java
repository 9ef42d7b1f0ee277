package oblaria.internal.network;

/**
 * A token issued by the identity endpoint, with its type. Its lifetime in seconds is read from the
 * response but nothing uses it: an expired token is refreshed on the server's 401.
 */
public final class AccessToken {

    private final String token;
    private final String type;

    public AccessToken(final String token, final String type, final long expiresIn) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }
}
