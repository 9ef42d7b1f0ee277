package oblaria.internal.network;

/**
 * A token issued by the identity endpoint, with its type and lifetime in seconds.
 */
public final class AccessToken {

    private final String token;
    private final String type;
    private final long expiresIn;

    public AccessToken(final String token, final String type, final long expiresIn) {
        this.token = token;
        this.type = type;
        this.expiresIn = expiresIn;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }
}
