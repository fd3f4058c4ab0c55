package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What an attribute value needs of the directory connection it was read through: the protocol
 * version, which decides how strings are encoded (UTF-8 from version 3 on, the platform's charset
 * before), and whether GUID and SID attributes are shown as text.
 */
public class DirectoryConnection {
    private final int protocolVersion;
    private final boolean guidConversion;
    private final boolean sidConversion;

    public DirectoryConnection(int protocolVersion, boolean guidConversion, boolean sidConversion) {
        this.protocolVersion = protocolVersion;
        this.guidConversion = guidConversion;
        this.sidConversion = sidConversion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isGuidConversionEnabled() {
        return guidConversion;
    }

    public boolean isSidConversionEnabled() {
        return sidConversion;
    }

    public byte[] encodeString(String value) {
        return value.getBytes(charset());
    }

    public String decodeString(byte[] value) {
        return new String(value, charset());
    }

    private Charset charset() {
        return protocolVersion >= 3 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
    }
}
