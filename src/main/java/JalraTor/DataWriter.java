package JalraTor;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Output primitives for encoding values. Each write can throw IOException from the underlying
 * output.
 */
public interface DataWriter {
    void writeByte(int paramInt) throws IOException;

    void writeShort(int paramInt) throws IOException;

    void writeChar(int paramInt) throws IOException;

    void writeInt(int paramInt) throws IOException;

    void writeLong(long paramLong) throws IOException;

    void writeFloat(float paramFloat) throws IOException;

    void writeDouble(double paramDouble) throws IOException;

    void writeVarInt(int paramInt) throws IOException;

    void writeUnsignedByte(int datatype) throws IOException;

    void writeUnsignedShort(int paramInt) throws IOException;

    void writeVarLong(long paramLong) throws IOException;

    void writeFloatBits(float paramFloat) throws IOException;

    void writeDoubleBits(double paramDouble) throws IOException;

    void writeBytes(byte[] paramArrayOfbyte) throws IOException;

    /**
     * Returns an int count, whose meaning is defined by the implementation.
     */
    int writeString(String paramString, Charset paramCharset) throws IOException;
}
