package JalraTor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.snappy.SnappyCompressorInputStream;

/**
 * Reads one raw Snappy block: a varint with the uncompressed length, then literals and copies of
 * earlier output. Commons Compress does the decoding; the header is read on first use.
 */
class PrimaryDecoder extends InputStream {

    private final InputStream source;
    private boolean closeSource = false;
    private SnappyCompressorInputStream decoder = null;
    private long position = 0;

    public PrimaryDecoder(InputStream source) {
        this.source = source;
    }

    /**
     * Reads the uncompressed length that starts the block.
     */
    public void readHeader() throws IOException {
        if (decoder == null) {
            decoder = new SnappyCompressorInputStream(source);
        }
    }

    public int getUncompressedLength() {
        return decoder == null ? 0 : decoder.getSize();
    }

    /**
     * The decoded bytes not read yet.
     */
    public long getAvailable() {
        return decoder == null ? 0 : decoder.getSize() - position;
    }

    public void setCloseSource(boolean value) {
        closeSource = value;
    }

    @Override
    public int read() throws IOException {
        readHeader();
        int value = decoder.read();
        if (value >= 0) {
            position++;
        }
        return value;
    }

    /**
     * Fills the buffer as far as the block goes, as one read.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        readHeader();
        int count = 0;
        while (count < length) {
            int n = decoder.read(buffer, offset + count, length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        position += count;
        return count == 0 && length > 0 ? -1 : count;
    }

    @Override
    public void close() throws IOException {
        if (closeSource) {
            source.close();
        }
    }
}
