/*
 * Adapts an OutputStream onto a ChunkChannel: every write becomes a non-final chunk, and close
 * sends the terminating chunk and can also shut the channel down.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

class ChunkOutputStream extends OutputStream {
    private ChunkChannel target;
    private boolean closeTarget = false;

    public ChunkOutputStream(ChunkChannel target, boolean closeTarget) {
        this.target = target;
        this.closeTarget = closeTarget;
    }

    @Override
    public void write(int intValue) throws IOException {
        // The single byte is wrapped in a one-element array so both write paths go through
        // writeChunk.
        byte[] buf = new byte[]{(byte)intValue};
        this.write(buf, 0, 1);
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws IOException {
        this.target.writeChunk(buf, offset, length, false);
    }

    @Override
    public void close() throws IOException {
        try {
            // an empty final chunk marks the end of the data
            this.target.writeChunk(SettingsBase.EMPTY_BYTES, 0, 0, true);
        } catch (Exception e) {
            // A failure while sending the final chunk surfaces as ProtocolException, and the
            // finally block still shuts the channel down when closeTarget is set.
            throw new ProtocolException(e);
        } finally {
            if (this.closeTarget) {
                this.target.shutdown();
            }

        }

    }
}
