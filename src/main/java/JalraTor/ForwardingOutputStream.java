package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands every write on to the target stream. Closing flushes the target, and closes it only when
 * closeTarget is set, so a stream the caller owns stays open.
 */
class ForwardingOutputStream extends OutputStream {
    private OutputStream target;
    private boolean closeTarget = false;

    public ForwardingOutputStream(OutputStream target, boolean closeTarget) {
        this.target = target;
        this.closeTarget = closeTarget;
    }

    @Override
    public void write(int intValue) throws IOException {
        this.target.write(intValue);
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws IOException {
        this.target.write(buf, offset, length);
    }

    @Override
    public void flush() throws IOException {
        this.target.flush();
    }

    @Override
    public void close() throws IOException {
        if (this.closeTarget) {
            this.target.close();
        } else {
            this.target.flush();
        }
    }
}
