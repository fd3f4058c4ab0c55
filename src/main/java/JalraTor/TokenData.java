/*
 * Holds expiry, token type and issue time as numbers and the access and refresh tokens in text
 * buffers; reset, also run by the constructor, sets the numbers to -1, -1 and 0 and resets both
 * buffers.
 */
package JalraTor;

public class TokenData implements Cloneable {
    private long expiry;
    private TextBuffer accessTokenBuffer = new TextBuffer();
    private int tokenType;
    private TextBuffer refreshTokenBuffer = new TextBuffer();
    private long issuedAt;

    public TokenData() {
        reset();
    }

    public void reset() {
        expiry = -1;
        tokenType = -1;
        issuedAt = 0;
        accessTokenBuffer.reset();
        refreshTokenBuffer.reset();
    }

    public long getExpiry() { return expiry; }
    public void setExpiry(long value) { expiry = value; }
    public String getAccessToken() { return accessTokenBuffer.getText(); }
    /**
     * Both token setters append to their buffer instead of replacing it; only reset clears the
     * buffers.
     */
    public void setAccessToken(String value) { accessTokenBuffer.append(value); }
    public int getTokenType() { return tokenType; }
    public void setTokenType(int value) { tokenType = value; }
    public String getRefreshToken() { return refreshTokenBuffer.getText(); }
    public void setRefreshToken(String value) { refreshTokenBuffer.append(value); }
    public long getIssuedAt() { return issuedAt; }

    /**
     * Object.clone copies field references, so a clone shares both text buffers with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
