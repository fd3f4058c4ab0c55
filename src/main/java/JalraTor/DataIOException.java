/*
 * An IOException subclass adding only a message constructor.
 */
package JalraTor;

import java.io.IOException;

public class DataIOException extends IOException
{

public DataIOException(String message)
  {
  super(message);
  }
}
