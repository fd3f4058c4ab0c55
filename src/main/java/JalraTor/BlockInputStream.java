package JalraTor;

import java.io.IOException;
import java.io.InputStream;

public class BlockInputStream extends InputStream implements TimeMillisProvider {
    protected DecoderBase buffer;
    protected byte[] byteBuffer;
    protected int bytesRead;
    protected boolean closed;
    protected ByteStream checksum = null;
    int expectedChecksum = 0;
    private byte[] singleByte = new byte[1];
    protected boolean closeUnderlying = false;
    protected InputStream source;
    private boolean zeroAtEnd = false;
    protected long position = 0;
    private boolean endOfData = false;

    public void setCloseUnderlying(boolean closeUnderlying) {
        this.closeUnderlying = closeUnderlying;
    }

    public BlockInputStream(InputStream input) {
        this.source = input;
        this.buffer = new DecoderBase();
        this.bytesRead = 0;
        this.byteBuffer = new byte[4096];
        this.closed = false;
    }

    public BlockInputStream(InputStream input, DecoderBase buffer, int blockSize) {
        this.source = input;
        this.buffer = buffer;
        this.bytesRead = 0;
        this.byteBuffer = new byte[blockSize];
        this.expectedChecksum = 0;
        this.closed = false;
    }

    public BlockInputStream(InputStream input, DecoderBase buffer, int blockSize, int expectedCrc32c, boolean validateChecksum) {
        this.source = input;
        this.buffer = buffer;
        this.bytesRead = 0;
        this.byteBuffer = new byte[blockSize];
        if (validateChecksum) {
            Crc32Checksum cs = new Crc32Checksum();
            this.checksum = cs;
            this.expectedChecksum = expectedCrc32c;
        }
        this.closed = false;
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        if (this.closed) {
            throw new IOException("Input stream was already closed.");
        }
        if (this.buffer.isFinished()) {
            return 0;
        }
        return 1;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        if (this.expectedChecksum != 0 && this.checksum != null && (this.expectedChecksum & 0xFFFFFFFFL) != this.checksum.getValue()) {
            throw new ProtocolException(127, "The CRC checksum is incorrect.");
        }
        if (this.buffer.isFinished()) {
            onClose();
        }
        if (this.closeUnderlying) {
            this.source.close();
        }
        this.closed = true;
    }

    public void markEndOfData(boolean endOfData) {
        this.endOfData = endOfData;
    }

    protected int fillBuffer() throws IOException {
        int bytesRead = this.source.read(this.byteBuffer, 0, this.byteBuffer.length);
        this.bytesRead = bytesRead;
        this.position += bytesRead;
        if (this.endOfData && this.bytesRead <= 0) {
            return 0;
        }
        int i = this.bytesRead;
        if (i < 0) {
            this.buffer.finishInput();
        } else if (i > -1) {
            this.buffer.feed(this.byteBuffer, 0, i);
        }
        return this.bytesRead;
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        if (read(this.singleByte, 0, 1) > 0) {
            return this.singleByte[0] & 255;
        }
        return -1;
    }

    @Override // java.io.InputStream
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.closed) {
            throw new IOException("Input stream was already closed.");
        }
        if (off < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
        }
        while (true) {
            int res = this.buffer.read(b, off, len);
            ByteStream byteStream = this.checksum;
            if (byteStream != null) {
                byteStream.write(b, off, res);
            }
            if (res > 0) {
                return res;
            }
            if (this.buffer.isFinished()) {
                return -1;
            }
            if (!this.buffer.needsInput()) {
                throw new ProtocolException(199, "Internal error.");
            } else {
                try {
                    if (fillBuffer() == 0 && this.zeroAtEnd) {
                        return 0;
                    }
                } catch (ProtocolException we) {
                    if (res <= 0) {
                        throw we;
                    }
                    return res;
                }
            }
        }
    }

    @Override // java.io.InputStream
    public long skip(long n) throws IOException {
        byte buf1000[] = new byte[1000];
        long result = n;
        long n2 = n;
        while (true) {
            int res = read(buf1000, 0, n2 > 1000 ? 1000 : (int) n2);
            if (res > 0) {
                n2 -= res;
                if (n2 == 0) {
                    return result;
                }
            } else {
                return result - n2;
            }
        }
    }

    @Override // JalraTor.TimeMillisProvider
    public long getPosition() {
        return this.position;
    }

    public void setZeroAtEnd(boolean zeroAtEnd) {
        this.zeroAtEnd = zeroAtEnd;
    }

    protected int readLittleEndianInt() throws IOException {
        byte[] refB = new byte[4];
        for (int i = 0; i < refB.length; i++) {
            int b = this.source.read();
            this.position++;
            if (b == -1) {
                throw new IOException("Could not read from underlying input stream.");
            }
            refB[i] = (byte) b;
        }
        return decodeLittleEndian(refB, 0, refB.length);
    }

    protected int decodeLittleEndian(byte[] input, int start, int length) throws IOException {
        int result = 0;
        for (int o = length - 1; o >= 0; o--) {
            result = (result << 8) + (input[start + o] & 255);
        }
        return result;
    }

    protected void onClose() throws IOException {
    }

    protected void readHeaderByte() throws IOException {
        if (this.source.read() == -1) {
            throw new ProtocolException(102, "The header is invalid.");
        }
        this.position++;
    }

    protected byte[] readFooter(int footerCount) throws ProtocolException {
        byte[] footerBytes = new byte[footerCount];
        byte[] bufferFooterBytes = this.buffer.takeRemaining(footerCount);
        System.arraycopy(bufferFooterBytes, 0, footerBytes, 0, bufferFooterBytes.length);
        if (bufferFooterBytes.length < footerCount) {
            try {
                for (int i = bufferFooterBytes.length; i < footerCount; i++) {
                    int b = this.source.read();
                    this.position++;
                    if (b == -1) {
                        throw new ProtocolException(127, "The footer is truncated or absent.");
                    }
                    footerBytes[i] = (byte) b;
                }
            } catch (IOException e) {
                throw new ProtocolException(127, "The footer is truncated or absent.");
            }
        }
        return footerBytes;
    }
}
