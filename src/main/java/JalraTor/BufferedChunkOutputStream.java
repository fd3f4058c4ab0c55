/*
 * Collects the bytes written to it in a TextBuffer and hands them to a ChunkSink as chunks. A
 * chunk is passed on whenever 131072 bytes (128 KiB) or more have built up, on flush, and on
 * close.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

class BufferedChunkOutputStream extends OutputStream {
   private TextBuffer buffer = new TextBuffer();
   private ChunkSink sink;

   BufferedChunkOutputStream(ChunkSink sink) {
      this.sink = sink;
   }

   @Override
   public void write(int value) throws IOException {
      this.buffer.append((byte)value);
      if(this.buffer.length() >= 131072) {
         this.flush();
      }

   }

   @Override
   public void write(byte[] data, int offset, int length) throws IOException {
      byte[] chunk = StringUtils3.copyOfRange(data, offset, length);
      this.buffer.appendBytes(chunk, length);
      if(this.buffer.length() >= 131072) {
         this.flush();
      }

   }

   @Override
   public void flush() throws IOException {
      if(this.buffer.length() > 0) {
         this.sink.writeChunk(this.buffer);
         // The sink receives the live buffer rather than a copy, so it must use the bytes before
         // returning; clearing here starts the next chunk.
         this.buffer.clear();
      }

   }

   @Override
   public void close() throws IOException {
      this.flush();
      this.buffer.clear();
      // the emptied buffer is handed to the sink once more
      this.sink.writeChunk(this.buffer);
   }
}
