/*
 * Wraps DeflateEncoder output between two fixed header bytes and a trailing Adler-32 checksum of
 * all input. Callers pass data through deflate any number of times, may call flush to force out
 * pending output, and call finish once at the end. Each call returns only the bytes it produced.
 * headerWritten and checksum carry state across calls, so the header is emitted once and the
 * checksum covers every byte given to deflate.
 */
package JalraTor;

import java.io.IOException;

class StreamDeflater
{
    private static byte[] zlibHeader = new byte[] { 120, -100 };
    private byte[] buffer = null;
    private EncoderStream deflater = null;
    private boolean headerWritten = false;
    private Adler32Checksum checksum = new Adler32Checksum();
    
    public StreamDeflater() {
        this.buffer = new byte[4096];
        this.deflater = new DeflateEncoder();
    }
    
    private int writeOutput(ByteQueue output) throws IOException {
        int compressedBytes = this.deflater.readOutput(this.buffer, 0, this.buffer.length);
        if (compressedBytes > 0) {
            output.write(this.buffer, 0, compressedBytes);
        }
        return compressedBytes;
    }
    
    public byte[] deflate(byte[] input) throws IOException {
        return this.deflate(input, 0, input.length);
    }
    
    public byte[] deflate(byte[] message, int offset, int size) throws IOException {
        // Input goes to the encoder in slices of at most 1000 bytes, each drained before the next
        // is set; 2500 bytes become slices of 1000, 1000 and 500.
        final int maxChunkSize = 1000;
        ByteQueue output = new ByteQueue();
        if (!this.headerWritten) {
            this.writeHeader(output);
            this.headerWritten = true;
        }
        // The checksum takes the whole range up front, before any slicing.
        this.checksum.write(message, offset, size);
        while (size > 0) {
            final int writeRequestSize = (size < maxChunkSize) ? size : maxChunkSize;
            this.deflater.setInput(message, offset, writeRequestSize);
            // Drains output until the encoder asks for more input. A drain that yields nothing
            // while input is still pending would loop forever, so it throws instead.
            while (!this.deflater.needsInput()) {
                if (this.writeOutput(output) <= 0 && !this.deflater.needsInput()) {
                    throw new IOException("Failed to deflate input.");
                }
            }
            offset += writeRequestSize;
            size -= writeRequestSize;
        }
        return output.toByteArray();
    }
    
    public byte[] finish() throws IOException {
        ByteQueue output = new ByteQueue();
        // Writes the header when deflate was never called, so even empty input gets a header, data
        // and checksum.
        if (!this.headerWritten) {
            this.writeHeader(output);
        }
        // Pending data is flushed before finish is signalled, and the checksum goes last, once the
        // encoder reports it is finished.
        output.write(this.flush());
        this.deflater.finish();
        while (!this.deflater.isFinished()) {
            this.writeOutput(output);
        }
        this.writeChecksum(output);
        return output.toByteArray();
    }
    
    public byte[] flush() throws IOException {
        ByteQueue output = new ByteQueue();
        this.deflater.flush();
        while (!this.deflater.isFlushed()) {
            if (this.writeOutput(output) <= 0 && !this.deflater.isFlushed()) {
                throw new ProtocolException(199, "Unable to deflate all input.");
            }
        }
        // After the flush loop, anything still buffered is collected with readRemaining.
        int compressedBytes = this.deflater.readRemaining(this.buffer, 0, this.buffer.length);
        output.write(this.buffer, 0, compressedBytes);
        return output.toByteArray();
    }
    
    private void writeHeader(ByteQueue output) {
        output.write(StreamDeflater.zlibHeader, 0, 2);
    }
    
    private void writeChecksum(ByteQueue output) {
        byte[] checksumBytes = this.checksum.toBytes();
        output.write(checksumBytes, 0, checksumBytes.length);
    }
}
