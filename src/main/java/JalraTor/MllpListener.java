/*
 * Declares an MLLP-style endpoint contract: address, port, timeout, retry, credential and transfer
 * flag settings, plus callbacks for block, status and chunk progress.
 */
package JalraTor;

interface MllpListener
{

  public abstract void setAddress(String host, int port);

  public abstract long getElapsedTime();

  public abstract void setTimeoutMillis(long millis);

  public abstract int getPort();

  public abstract void setPort(int port);

  public abstract int getMaxRetries();

  public abstract void setMaxRetries(int retries);
  
  /**
   * The boolean[] parameters are arrays, so an implementation can write an element that the caller
   * reads back after the call returns.
   */
  public abstract void onBlockProgress(long nBytesCompleted, int currentBlock, int onFileCount, int onTotalFileCount, int totalBlockCount, boolean[] cancel);
  public abstract void onStatusUpdate(int code, int currentBlocksCompleted, boolean[] cancelExecution);
  public abstract void onChunkStatus(long blockSize, int chunkStatus, boolean[] cancelExecution);

  public abstract int getBlockSize();
  public abstract boolean isEnabled();
  public abstract boolean isEncrypted();
  public abstract boolean isCompressed();
  public abstract boolean isVerified();
  
  public abstract void setCompressed(boolean compress);
  public abstract void setEnabled(boolean enable);
  public abstract void setUserName(String userName);
  public abstract void setPassword(String password);
  
  public abstract String getUserName();

}
