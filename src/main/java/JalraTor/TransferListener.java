package JalraTor;

/**
 * Callbacks for transfer progress: data chunks, headers, status lines, flags and codes.
 */
public abstract interface TransferListener
{
  public abstract void onChunk(byte[] paramArrayOfByte, String paramString, long paramLong, int paramInt);
  
  /**
   * The boolean array parameter can carry a result back to the caller.
   */
  public abstract void onHeaders(String[] paramArrayOfString, boolean[] paramArrayOfBoolean);
  
  public abstract void onStatus(String paramString1, int paramInt1, int paramInt2, String paramString2, boolean[] paramArrayOfBoolean);
  
  public abstract void onFlags(int paramInt, boolean[] paramArrayOfBoolean);
  
  public abstract void onCode(int paramInt);
}
