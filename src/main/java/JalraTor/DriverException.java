package JalraTor;

/**
 * Has the same constructors as RetryableException and passes arguments through unchanged.
 */
public class DriverException extends RetryableException
{
   public DriverException(String p_readHeader, String p_databasePath)
   {
      super(p_readHeader, p_databasePath);
   }

   public DriverException(String p_readHeader, Exception p_e)
   {
      super(p_readHeader, p_e);
   }
}
