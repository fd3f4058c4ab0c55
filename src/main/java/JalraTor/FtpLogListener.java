/*
 * Declares logging callbacks, all returning void, through which an implementation receives
 * commands, transfers, responses, warnings, messages and detail records to record.
 */
package JalraTor;

public interface FtpLogListener
{
	void logTransfer(String type, String file, int bytesTransferred, String direction);
	
	void logCommand(String commandName, String commandArgs, String data);
	
	/**
	 * Takes no arguments, so the implementation alone decides what it writes out.
	 */
	void flush();
	
	void logUpdate(String operation, String param1, String param2);
	
	void logCode(int code, String data);
	
	void logSession(String param1, String data);
	
	void logAccess(String accessType, String userName, String objectPath, String data);
	
	void logRemove(String operation, String param1, String param2);
	
	void logMessage(String message);
	
	void logWarning(String operation, String param1, String param2, String param3);
	
	void logResponse(String param1, String param2, int bytesCount, String param3);
	
	/**
	 * The widest signature here, taking eight values.
	 */
	void logDetails(int logLevel, String message, int threadId, String connectionId, String commandName, String clientAddress, String endpoint, int port);
	
}
