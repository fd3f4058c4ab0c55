package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32C;

/**
 * Decodes the Snappy framing format chunk by chunk into decodedBuffer and serves reads from that
 * buffer. verifyStreamIdentifier must be called before the first read, because readChunk only
 * skips a repeated identifier.
 */
public class FramedSnappyInputStream extends InputStream {

   
    /**
     * The full identifier frame: chunk type 0xff, a 3-byte little-endian length of 6, then the six
     * payload bytes.
     */
    public static final byte[] STREAM_IDENTIFIER = { (byte) 0xff, 0x06, 0x00, 0x00, 0x73, 0x4e, 0x61, 0x50, 0x70, 0x59 };

  
    private boolean closeUnderlying = false;

    // upper bound on the uncompressed data of one chunk in the framing format
    private static final int MAX_UNCOMPRESSED_CHUNK_LENGTH = 65536;

    private InputStream source = null;
    private ByteQueue decodedBuffer = new ByteQueue();
    private boolean endOfStream = false;

 

    public FramedSnappyInputStream(InputStream input){
        source = input;
    }

    @Override
    public int read() {
        throw new ProtocolException("not implemented read()");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        // Chunks are decoded while the source reports bytes as available, and also while nothing
        // is buffered, so that a call waits for data or reaches the end of the stream.
        while (decodedBuffer.size() < len && !endOfStream
                && (source.available() > 0 || decodedBuffer.size() == 0)) {
            readChunk();
        }
        if (len > 0 && decodedBuffer.size() == 0 && endOfStream) {
            return -1;
        }
        byte[] bytes = decodedBuffer.getBuffer();

        // If the buffer holds no more than len bytes, it is drained completely and its size is
        // returned. That size is 0 only when len is 0.
        if (len >= decodedBuffer.size()) {
            int readed = decodedBuffer.size();
            System.arraycopy(bytes, 0, b, off, readed);
            decodedBuffer.clear();
            return readed;
        }
            // Otherwise exactly len bytes are taken and the rest is shifted to the front for the
            // next call.
            System.arraycopy(bytes, 0, b, off, len);
            decodedBuffer.remove(0, len);
            return len;
      }


    /**
     * Reads exactly ten bytes and compares them byte by byte. Running out of input fails with
     * "stream end" rather than returning false.
     */
    public void verifyStreamIdentifier() throws IOException {
        byte[] identifier = new byte[STREAM_IDENTIFIER.length];
        readFully(identifier);
        for (int i = 0; i < identifier.length; i++) {
            if (identifier[i] != STREAM_IDENTIFIER[i])
                throw new ProtocolException("Invalid Identifier frame.");
        }
    }




    /**
     * Set whether to close the underlying stream or not. by default, it doesn't
     * close the source stream
     *
     * @param closeUnderlying
     */
    public void setCloseUnderlying(boolean closeUnderlying) {
        this.closeUnderlying = closeUnderlying;
    }

    @Override
    public void close() {
        // By default the source is left open, so the caller keeps ownership of it.
        if (closeUnderlying) {
            try {
                source.close();
            } catch (IOException e) {
                // Wrapped so that close() needs no checked exception.
                throw new ProtocolException(e);
            }
        }

    }

    private void readChunk() throws IOException {
        // This may return -1 at end of stream, which marks the end of decoding.
        int chunkType = source.read();
        if (chunkType == -1) {
            endOfStream = true;
            return;
        }
        // chunk header contains 24-bit chunk size
        byte[] size = new byte[3];
        readFully(size);
        // The length is little-endian. For example, bytes 0x10 0x00 0x01 give 0x010010 = 65552.
        int chunkSize = (size[0] & 0xff) | ((size[1] << 8) & 0xff00) | ((size[2] << 16) & 0xff0000);
        if (chunkType == 0xff) { // skip frame identifier (again)
            // Both the identifier and the skippable chunks are skipped with a single skip call. A
            // short skip is not retried.
            source.skip(chunkSize);
        } else if (chunkType == 0x00) { // compressed data.
            // first four bytes are crc value
            byte[] crcbytes = new byte[4];
            // The length includes the 4-byte CRC, so a length below 4 cannot be a valid chunk.
            if (chunkSize < crcbytes.length) {
                throw new ProtocolException("Invalid chunk size.");
            }
            readFully(crcbytes);
            // The CRC is stored little-endian. It is masked, not the raw CRC32C.
            long crc = (crcbytes[0] & 0xff) | ((crcbytes[1] & 0xffL) << 8) | ((crcbytes[2] & 0xffL) << 16)
                    | ((crcbytes[3] & 0xffL) << 24);

            byte[] compressed = new byte[chunkSize - crcbytes.length];
            readFully(compressed);

            ByteArrayInputStream buffer = new ByteArrayInputStream(compressed);


            PrimaryDecoder decoder = new PrimaryDecoder(buffer);
            decoder.readHeader();

            // The length is treated as unsigned 32-bit, so a negative int becomes a large value
            // and is rejected just below instead of sizing the array.
            long uncompressedSize = decoder.getUncompressedLength() & 0x00000000FFFFFFFFL;
            if (uncompressedSize > MAX_UNCOMPRESSED_CHUNK_LENGTH) {
                throw new ProtocolException("Invalid uncompressed length.");
            }
            byte[] uncompressed = new byte[(int) uncompressedSize];
            // The CRC and the appended data cover only the size2 bytes actually decoded, which can
            // be fewer than the declared length.
            int size2 = decoder.read(uncompressed);

            CRC32C crc32c = new CRC32C();
            crc32c.update(uncompressed, 0, size2);
            long unmasked = maskChecksum(crc32c.getValue());
            if (unmasked != crc) {
                throw new ProtocolException("CRC failed.");
            }
            decodedBuffer.append(uncompressed, 0, size2);
        } else if (chunkType == 0x01) {
            byte[] crcbytes = new byte[4];
            if (chunkSize < crcbytes.length) {
                throw new ProtocolException("Invalid chunk size.");
            }
            readFully(crcbytes);
            long crc = (crcbytes[0] & 0xff) | ((crcbytes[1] & 0xffL) << 8) | ((crcbytes[2] & 0xffL) << 16)
                    | ((crcbytes[3] & 0xffL) << 24);

            // In an uncompressed chunk, everything after the CRC is raw data. Its length is not
            // checked against the 65536 limit.
            byte[] uncompressed = new byte[chunkSize - crcbytes.length];
            readFully(uncompressed);
            CRC32C crc32c = new CRC32C();
            crc32c.update(uncompressed, 0, uncompressed.length);
            long unmasked = maskChecksum(crc32c.getValue());
            if (unmasked != crc) {
                throw new ProtocolException("CRC failed.");
            }
            decodedBuffer.append(uncompressed);
        } else if (chunkType >= 0x80 && chunkType <= 0xfe) {
            source.skip(chunkSize); // reserved skippable chunk
        } else if (chunkType >= 0x02 && chunkType <= 0x7f) {
            throw new ProtocolException("Snappy format error, unskippable block");
        }
    }


    /**
     * The framing-format mask is the checksum rotated right by 15 bits, plus 0xa282ead8, modulo
     * 2^32. Values are kept in a long, so masking with 0xffffffffL keeps the result unsigned.
     */
    public long maskChecksum(long checksum) {
        int rot = 15;
        int delta = 0xa282ead8;
        checksum &= 0xffffffffL;
        return ((checksum >> rot | checksum << 32 - rot) + delta) & 0xffffffffL;
    }


    private void readFully(byte[] buffer) throws IOException {
        // Loops until the buffer is full, because a single read may return fewer bytes than
        // requested.
        for (int i = 0, len = buffer.length; len > 0;) {
            int ret = source.read(buffer, i, len);
            // A return of 0 is treated as end of stream too, which prevents an endless loop.
            if (ret <= 0) {
                throw new ProtocolException("stream end");
            }
            i += ret;
            len -= ret;
        }
    }



}
