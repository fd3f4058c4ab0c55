package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one raw Snappy block: a varint with the uncompressed length, then literals and copies of
 * earlier output. The block is decoded when its header is read, and then read like a stream.
 */
class PrimaryDecoder extends InputStream {

    private final InputStream source;
    private boolean closeSource = false;
    private byte[] output = null;
    private int uncompressedLength = 0;
    private int position = 0;

    public PrimaryDecoder(InputStream source) {
        this.source = source;
    }

    /**
     * Reads the length and decodes the block that follows it.
     */
    public void readHeader() throws IOException {
        uncompressedLength = (int) readVarint();
        if (uncompressedLength < 0) {
            throw new IOException("Invalid Snappy length.");
        }
        output = new byte[uncompressedLength];
        position = 0;
        int written = 0;
        while (written < uncompressedLength) {
            int tag = readByte();
            int type = tag & 3;
            if (type == 0) {
                int length = tag >>> 2;
                if (length >= 60) {
                    length = (int) readLittleEndian(length - 59);
                }
                length += 1;
                if (length <= 0 || written + length > uncompressedLength) {
                    throw new IOException("Invalid Snappy literal.");
                }
                readFully(output, written, length);
                written += length;
                continue;
            }
            int length;
            long offset;
            if (type == 1) {
                length = ((tag >>> 2) & 7) + 4;
                offset = ((tag & 0xE0L) << 3) | readByte();
            } else {
                length = (tag >>> 2) + 1;
                offset = readLittleEndian(type == 2 ? 2 : 4);
            }
            if (offset <= 0 || offset > written || written + length > uncompressedLength) {
                throw new IOException("Invalid Snappy copy.");
            }
            // Copies may overlap what they write, so they go byte by byte.
            for (int i = 0; i < length; i++, written++) {
                output[written] = output[(int) (written - offset)];
            }
        }
    }

    public int getUncompressedLength() {
        return uncompressedLength;
    }

    /**
     * The decoded bytes not read yet.
     */
    public long getAvailable() {
        return output == null ? 0 : output.length - position;
    }

    public void setCloseSource(boolean value) {
        closeSource = value;
    }

    @Override
    public int read() throws IOException {
        if (output == null) {
            readHeader();
        }
        return position < output.length ? output[position++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (output == null) {
            readHeader();
        }
        if (length == 0) {
            return 0;
        }
        int count = Math.min(length, output.length - position);
        if (count <= 0) {
            return -1;
        }
        System.arraycopy(output, position, buffer, offset, count);
        position += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        if (closeSource) {
            source.close();
        }
    }

    private int readByte() throws IOException {
        int value = source.read();
        if (value < 0) {
            throw new IOException("Unexpected end of Snappy data.");
        }
        return value;
    }

    private long readVarint() throws IOException {
        long value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Invalid Snappy length.");
    }

    private long readLittleEndian(int count) throws IOException {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value |= (long) readByte() << (8 * i);
        }
        return value;
    }

    private void readFully(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int count = source.read(buffer, offset, length);
            if (count < 0) {
                throw new IOException("Unexpected end of Snappy data.");
            }
            offset += count;
            length -= count;
        }
    }
}
