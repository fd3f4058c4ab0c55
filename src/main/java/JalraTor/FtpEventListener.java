/*
 * Declares callbacks that all return void, so an implementation only receives event values, such
 * as codes, commands, transfers, responses, removals, warnings and messages, and passes nothing
 * back to the caller.
 */
package JalraTor;

public interface FtpEventListener
{
	public void onCode(int param1, String value);
	
	public void onDetails(int param1, String logMessage, int connectionId, String user, String domain, String value, String tag, int param7);
	
	public void onPair(String name, String value);
	
	public void onCommand(String param1, String param2, String param3);
	
	public void onUpdate(String operation, String param1, String param2);
	
	public void onAccess(String param1, String param2, String param3, String param4);
	
	public void onMessage(String message);
	
	/**
	 * The only callback without arguments, so it carries no data beyond the signal itself.
	 */
	public void onFlush();
	
	public void onTransfer(String type, String file, int bytesTransferred, String direction);
	
	public void onResponse(String param1, String param2, int code, String message);
	
	public void onRemove(String operation, String param1, String param2);
	
	public void onWarning(String operation, String param1, String param2, String argument);
	
}
