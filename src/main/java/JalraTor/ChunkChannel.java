package JalraTor;

import java.io.IOException;

/**
 * Takes data in chunks; the last chunk of a stream is marked final.
 */
interface ChunkChannel {
    void writeChunk(byte[] buffer, int offset, int length, boolean last) throws IOException;

    void shutdown() throws IOException;
}
