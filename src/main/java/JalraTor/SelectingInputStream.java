/*
 * Wraps a source stream with either a PrimaryDecoder (mode 0) or a FramedSnappyInputStream (any
 * other mode). Reads, header checks and the close-source setting are forwarded to whichever
 * decoder the constructor built.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

// Reads through one of two decoders, chosen by mode.
public class SelectingInputStream extends InputStream {

    private InputStream source = null;
    private int mode = 0;
    private PrimaryDecoder primary = null;
    private FramedSnappyInputStream secondary = null;
    private boolean closeSource = false;

    public SelectingInputStream(
            InputStream source,
            int mode) {

        this.source = source;
        this.mode = mode;

        // Only the decoder for the chosen mode is created and the other stays null, so every
        // method must branch on mode the same way.
        if (mode == 0) {
            primary = new PrimaryDecoder(source);
        } else {
            secondary = new FramedSnappyInputStream(source);
        }

    }

    @Override
    public int read() throws IOException {

        if (mode == 0) {
            return primary.read();
        } else {
            return secondary.read();
        }

    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {

        if (mode == 0) {
            return primary.read(buffer, offset, length);
        } else {
            return secondary.read(buffer, offset, length);
        }

    }

    public void resetDecoder() throws IOException {

        if (mode == 0) {
            primary.readHeader();
        } else {
            secondary.verifyStreamIdentifier();
        }

    }

    public long getAvailable() throws IOException {

        if (mode == 0) {
            return primary.getAvailable();
        } else {
            // In framed mode this reports the raw source's available bytes, which count compressed
            // input rather than decoded output.
            return source.available();
        }

    }

    public void setCloseSource(boolean value) {

        closeSource = value;

        if (mode == 0) {
            primary.setCloseSource(value);
        } else {
            secondary.setCloseUnderlying(value);
        }

    }

    @Override
    public void close() {

        // Closing leaves the decoders alone. The source is closed only after setCloseSource(true),
        // and an IOException from it is rethrown unchecked as ProtocolException, since close
        // declares no exceptions.
        if (closeSource) {
            try {
                source.close();
            } catch (IOException ex) {
                throw new ProtocolException(ex);
            }
        }

    }

}
