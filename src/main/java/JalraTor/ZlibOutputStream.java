package JalraTor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses into the zlib format. With sync flush set, flush ends the pending deflate block so
 * that everything written so far can be decompressed.
 */
class ZlibOutputStream extends DeflaterOutputStream {

    private boolean syncFlush = false;

    public ZlibOutputStream(OutputStream out) {
        super(out, new Deflater());
    }

    public void setLevel(int level) {
        def.setLevel(level);
    }

    public void setSyncFlush(boolean value) {
        syncFlush = value;
    }

    @Override
    public void flush() throws IOException {
        if (syncFlush && !def.finished()) {
            int count;
            while ((count = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) {
                out.write(buf, 0, count);
                if (count < buf.length) {
                    break;
                }
            }
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            def.end();
        }
    }
}
