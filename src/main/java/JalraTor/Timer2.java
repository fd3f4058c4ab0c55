/*
 * Timing contract: start and stop bracket a run, and elapsed reports its length.
 */
package JalraTor;

public abstract interface Timer2
{
  public abstract void start()
    throws Exception;
  
  public abstract void stop()
    throws Exception;
  
  public abstract long elapsed();
}
