package JalraTor;

import java.io.IOException;

/**
 * Where an encoder's output goes. commit pushes out whatever the sink still holds; while the sink
 * is disabled nothing reaches its target stream.
 */
interface OutputSink
{
   void setCloseOutput(boolean closeOutput);

   void setEnabled(boolean enabled);

   void write(byte[] buffer, int offset, int length) throws IOException;

   void write(int b) throws IOException;

   void flush() throws IOException;

   void commit() throws IOException;

   void close() throws IOException;

   void mark(String name) throws IOException;

   boolean seekToMark(String name) throws IOException;

   void rewind() throws IOException;

   boolean isOpen();
}
