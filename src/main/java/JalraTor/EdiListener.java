package JalraTor;

/**
 * Events an EDI engine raises to its owner.
 */
public interface EdiListener
{
	void fireError(String eventSource, String procedureName, int code, String description);

	void fireLog(String eventSource, String procedureName, String logMessage);

	void fireProgress();

	void fireWarning(String eventSource, String procedureName, int code, String description);

	void fireConnectionStatus(int connectionEvent, String status);

	void fireData(String direction, String message);

	void fireAcknowledgment(String eventSource, String procedureName, String ack, String ack2);

	void fireBeginState(String eventSource, String procedureName, String state);

	void fireEndState(String eventSource, String procedureName, String state);

	void fireDataPacket(String dataPacket);

	void fireStateError(String eventSource, String procedureName, String state, String cause);

	void fireValidationError(int status, String procedureName, int code,
			String description, String errorType, String messageId, String errorField, int lexPos);
}
