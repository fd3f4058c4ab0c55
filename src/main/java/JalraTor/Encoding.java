/*
 * Holds a charset's name, display name and per-character byte bounds, all set by init, and
 * resolves the name through CharsetInfo on demand. getCharset caches the resolved Charset, while
 * getCharsetName looks the name up again on every call; both throw when the name is not found.
 */
package JalraTor;

import java.nio.charset.Charset;

public class Encoding {
    private String name;
    private String displayName;
    private int minBytesPerChar;
    private int maxBytesPerChar;
    private Charset charset;

    public Charset getCharset() throws Exception {
        // The lookup runs on first use only, and init does not clear a cached charset, so calling
        // init again later still returns the old one.
        if (this.charset == null) {
            CharsetInfo info = CharsetInfo.find(this.name);
            if (info != null) {
                this.charset = info.getCharset();
            }
            else {
                throw ErrorFactory4.create("", "The Charset {0} is not supported", new Object[] { this.name });
            }
        }

        return this.charset;
    }

    public void init(String name, String displayName, int minBytesPerChar, int maxBytesPerChar) {
        this.name = name;
        this.displayName = displayName;
        this.minBytesPerChar = minBytesPerChar;
        this.maxBytesPerChar = maxBytesPerChar;
    }

    public boolean matches(String other) {
        // The comparison ignores case, and null never matches.
        return other != null && other.equalsIgnoreCase(this.name);
    }

    public String getCharsetName() throws Exception {
        CharsetInfo info = CharsetInfo.find(this.name);
        if (info != null) {
            return info.getName();
        }
        else {
            throw ErrorFactory4.create("", "The Charset {0} is not supported", new Object[] { this.name });
        }
    }

    public int getMinBytesPerChar() {
        return this.minBytesPerChar;
    }

    public int getMaxBytesPerChar() {
        return this.maxBytesPerChar;
    }
}
