/*
 * Declares the encoding operations a binary output sink must supply: fixed-width integers and
 * floating values, variable-length int and long forms, unsigned byte and short forms, raw byte
 * arrays and charset-encoded strings. Every operation can fail with IOException.
 */
package JalraTor;

import java.io.IOException;
import java.nio.charset.Charset;

public interface DataWriter {
    void writeByte(int value) throws IOException;

    void writeShort(int value) throws IOException;

    void writeChar(int value) throws IOException;

    void writeInt(int value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeFloat(float value) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeVarInt(int value) throws IOException;

    void writeUnsignedByte(int value) throws IOException;

    void writeUnsignedShort(int value) throws IOException;

    void writeVarLong(long value) throws IOException;

    void writeFloatBits(float value) throws IOException;

    void writeDoubleBits(double value) throws IOException;

    void writeBytes(byte[] bytes) throws IOException;

    /**
     * Unlike the other writers, this one returns an int.
     */
    int writeString(String text, Charset charset) throws IOException;
}
