package JalraTor;

import java.io.OutputStream;

/**
 * A positioned byte output: writes go at the current position, which callers can move.
 */
interface ByteSink6 {
  void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2);
  
  long getPosition();
  
  void setPosition(long paramLong);
  
  OutputStream getStream();
  
  int getMode();
  
  long size();
  
  void flush();
}
