/*
 * A callback interface with five void methods that report data chunks with a position and row
 * count, headers with flags, status summaries, flag arrays, and codes.
 */
package JalraTor;

public abstract interface TransferListener
{
  public abstract void onChunk(byte[] chunk, String result, long pos, int rowCount);
  
  public abstract void onHeaders(String[] headers, boolean[] flags);
  
  public abstract void onStatus(String message, int totalCount, int appliedCount, String errorMessage, boolean[] healthFlags);
  
  public abstract void onFlags(int errs, boolean[] hashes);
  
  public abstract void onCode(int code);
}
