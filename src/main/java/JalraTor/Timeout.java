/*
 * Measures wall-clock time since construction against a limit in seconds, where -1 means it never
 * expires; isExpiredAfter checks the same start time against a different limit.
 */
package JalraTor;

class Timeout
{

  public Timeout(int timeoutSeconds){
    this.timeoutSeconds = timeoutSeconds;
  }
  
  public boolean isExpired(){
    if(timeoutSeconds == -1) return false;
    return (System.currentTimeMillis() - start) > (long)(timeoutSeconds*1000);
  }

  public boolean isExpiredAfter(int timeoutSeconds){
    if(timeoutSeconds == -1) return false;
    return (System.currentTimeMillis() - start) > (long)(timeoutSeconds*1000);
  }

//------------------------------------------------------------------------------
  
  private int timeoutSeconds;
  private long start = System.currentTimeMillis();
  
}
