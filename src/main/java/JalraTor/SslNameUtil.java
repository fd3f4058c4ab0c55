package JalraTor;

/**
 * Names for the parts of a TLS handshake.
 */
final class SslNameUtil {
    private SslNameUtil() {
    }

    /**
     * The key exchange the server was authenticated with, as the trust manager names it: the one
     * an engine saw in its last handshake, or the text given. "" when neither is known.
     */
    static String getTrustedAuthType(Object source) {
        if (source instanceof EngineBase) {
            return ((EngineBase) source).config("SSLAuthType");
        }
        return source instanceof String ? (String) source : "";
    }
}
