/*
 * Callback contract for reporting progress counts and coded text messages.
 */
package JalraTor;

public interface StatusListener4 {
	
  void onProgress(long progress, int total);
  
  void onMessage(int code, String message);
  
}
