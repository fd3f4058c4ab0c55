/*
 * Contract for a positionable, sizable byte destination that accepts buffer slices and exposes its
 * stream.
 */
package JalraTor;

import java.io.OutputStream;

interface ByteSink6 {
  void write(byte[] buffer, int offset, int length);
  
  long getPosition();
  
  void setPosition(long position);
  
  OutputStream getStream();
  
  int getMode();
  
  long size();
  
  void flush();
}
