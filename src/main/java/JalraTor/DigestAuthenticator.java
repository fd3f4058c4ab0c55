/*
 * Builds HTTP Digest Authorization header values from a server challenge. Callers set the user
 * with setCredentials and the method, URI and body with setRequest, then feed the challenge header
 * to parseChallenge and call buildAuthorization, which formats the header and calls
 * computeResponse for the hash. The challenge fields, the client nonce and the nonce counter are
 * shared state: reset clears only these, while resetAll also clears the credentials and the
 * request.
 */
package JalraTor;

class DigestAuthenticator {
    private String realm;
    private String qop;
    private String nonce;
    private String opaque;
    private String algorithm;
    private String cnonce;
    private int nonceCount;
    private String username;
    private String password;
    private String uri;
    private String method;
    private byte[] entityBody;

    public void reset() {
        this.realm = "";
        this.qop = "";
        this.nonce = "";
        this.opaque = "";
        this.algorithm = "MD5";
        this.cnonce = "";
        this.nonceCount = 0;
    }

    public void resetAll() {
        this.reset();
        this.username = "";
        this.password = "";
        this.uri = "";
        this.method = "";
        this.entityBody = new byte[0];
    }

    public DigestAuthenticator() {
        this.realm = "";
        this.qop = "";
        this.nonce = "";
        this.opaque = "";
        this.algorithm = "";
        this.cnonce = "";
        this.nonceCount = 0;
        this.username = "";
        this.password = "";
        this.uri = "";
        this.method = "";
        this.entityBody = new byte[0];
        // resetAll runs last, so a new instance ends with algorithm "MD5" rather than the empty
        // string assigned just above.
        this.resetAll();
    }

    public void setCredentials(String user, String pass) {
        this.username = user;
        this.password = pass;
    }

    public void setRequest(String method, String uri, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.entityBody = body;
        // A null body is stored as an empty array so that computeResponse can hash it for
        // auth-int.
        if (this.entityBody == null) {
            this.entityBody = new byte[0];
        }

    }

    public void parseChallenge(String headerValue) {
        // Clearing first means fields absent from this challenge end up empty instead of keeping
        // values from an earlier challenge.
        this.reset();
        this.qop = getParam(headerValue, "qop");
        this.algorithm = getParam(headerValue, "algorithm");
        if (this.algorithm.length() == 0) {
            this.algorithm = "MD5";
        }

        this.realm = getParam(headerValue, "realm");
        this.nonce = getParam(headerValue, "nonce");
        this.opaque = getParam(headerValue, "opaque");
        String[] authTypes;
        if (this.qop.length() > 0) {
            // Only the first offered value equal to "auth" or "auth-int" is kept. If no value
            // matches, qop stays empty, and computeResponse then leaves nc and cnonce out of the
            // hash.
            authTypes = ByteUtil.split(this.qop, ",", true);
            this.qop = "";

            for(int i = 0; i < authTypes.length; ++i) {
                if (authTypes[i].equals("auth") || authTypes[i].equals("auth-int")) {
                    this.qop = authTypes[i];
                    break;
                }
            }
        }

        // a cnonce starting with '*' is kept as given
        if (this.qop.length() > 0 && !this.cnonce.startsWith("*")) {
            // The client nonce is a digest of the challenge fields plus the current time, so each
            // challenge gets a fresh one, and the counter restarts at zero.
            this.cnonce = this.qop + this.algorithm + this.realm + this.nonce + this.opaque + System.currentTimeMillis();
            this.cnonce = digestHex(6, this.cnonce);
            this.nonceCount = 0;
        }

    }

    public String computeResponse() {
        int type = -1;
        String cnonce = this.cnonce;
        if (cnonce.startsWith("*")) {
            cnonce = cnonce.substring(1);
        }

        String A1 = "";
        // A1 is user:realm:password. For MD5-sess, A1 becomes digestHex of that string followed by
        // :nonce:cnonce.
        if (this.algorithm.startsWith("MD5")) {
            type = 6;
            A1 = this.username + ":" + this.realm + ":" + this.password;
            if (this.algorithm.equals("MD5-sess")) {
                A1 = digestHex(type, A1);
                A1 = A1 + ":" + this.nonce + ":" + cnonce;
            }
        }

        String A2 = this.method + ":" + this.uri;
        if (this.qop.equalsIgnoreCase("auth-int")) {
            A2 = A2 + ":" + digestHex(type, ByteUtil.bytesToString(this.entityBody));
        }

        String unhashed = this.nonce + ":";
        if (this.qop.length() > 0) {
            // nc uses the current counter value. buildAuthorization increments the counter first,
            // so the first header after a challenge carries count 1 in both the nc field and the
            // hash.
            String nc = ByteUtil.bytesToString(ByteUtil.transform(8, ByteUtil.intToBytes(this.nonceCount, 4)));
            unhashed = unhashed + nc + ":" + cnonce + ":" + this.qop + ":";
        }

        String data = unhashed + digestHex(type, A2);
        // The result is digestHex of digestHex(A1), a colon, the nonce/qop part and digestHex(A2).
        return digestPair(type, digestHex(type, A1), data);
    }

    public String buildAuthorization() {
        // Without a user name or a parsed nonce no header can be formed, so the method returns the
        // empty string.
        if (this.username.length() != 0 && this.nonce.length() != 0) {
            StringBuffer sb = new StringBuffer("Digest username=\"" + this.username + "\"");
            sb.append(", realm=\"" + this.realm + "\"");
            if (this.qop.length() > 0) {
                sb.append(", qop=\"" + this.qop + "\"");
            }

            sb.append(", algorithm=\"" + this.algorithm + "\"");
            sb.append(", uri=\"" + this.uri + "\"");
            sb.append(", nonce=\"" + this.nonce + "\"");
            ++this.nonceCount;
            byte[] nonceBytes = ByteUtil.intToBytes(this.nonceCount, 4);
            nonceBytes = ByteUtil.transform(8, nonceBytes);
            String nonceCountStr = ByteUtil.bytesToString(nonceBytes);
            String cnonce = this.cnonce;
            // A leading '*' is stripped here and in computeResponse before the cnonce is sent or
            // hashed.
            if (cnonce.startsWith("*")) {
                cnonce = cnonce.substring(1);
            }

            sb.append(", nc=" + nonceCountStr);
            sb.append(", cnonce=\"" + cnonce + "\"");
            sb.append(", response=\"" + this.computeResponse() + "\"");
            if (this.opaque.length() > 0) {
                sb.append(", opaque=\"" + this.opaque + "\"");
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Takes the text after the first occurrence of param= and drops the quotes around it. In
     * realm="x", nonce="abc", realm stops at the comma and loses its closing quote, giving x,
     * while nonce runs to the end of the string and gives abc.
     */
    private static String getParam(String value, String param) {
        int startPos = 0;
        int endPos = -1;
        int inString = 0;
        int paramPos = value.indexOf(param + "=");
        if (paramPos == -1) {
            return "";
        } else {
            startPos = paramPos + (param.length() + 1);
            if (value.charAt(startPos) == '"') {
                ++inString;
                ++startPos;
            }

            for(int i = startPos; endPos == -1 && i < value.length(); ++i) {
                switch(value.charAt(i)) {
                    case ',':
                        // A comma ends the value only outside quotes; the quote counter is 1 when
                        // the value opens with a quote and drops back to 0 at the closing quote.
                        if (inString == 0) {
                            endPos = i;
                        }

                        if (endPos > 0) {
                            char ch = value.charAt(endPos - 1);
                            if (ch == '"') {
                                --endPos;
                            }
                        }
                        break;
                    case '"':
                        --inString;
                }
            }

            // Without a terminating comma the value runs to the end of the header, minus a
            // trailing quote.
            if (endPos == -1) {
                endPos = value.length();
                if (endPos > startPos && value.charAt(endPos - 1) == '"') {
                    --endPos;
                }
            }

            return value.substring(startPos, endPos);
        }
    }

    private static String digestHex(int type, String text) {
        byte[] raw = ByteUtil.stringToBytes(text);
        // The text's bytes go through ByteUtil.transform twice, first with the requested code and
        // then with code 8, and are then turned back into a string.
        byte[] digest = ByteUtil.transform(type, raw);
        digest = ByteUtil.transform(8, digest);
        return ByteUtil.bytesToString(digest);
    }

    private static String digestPair(int type, String hash, String text) {
        text = hash + ":" + text;
        text = digestHex(type, text);
        return text;
    }
}
