package JalraTor;

import java.io.IOException;

/**
 * The far end of a chunked transfer: takes the chunks that are written, and fills a buffer with the
 * next chunk to read (leaving it empty at the end of the data).
 */
interface ChunkSink {
	void writeChunk(TextBuffer chunk) throws IOException;

	void fill(TextBuffer chunk);
}
