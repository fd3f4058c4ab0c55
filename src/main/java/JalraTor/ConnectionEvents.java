package JalraTor;

public interface ConnectionEvents
{
	void setSchema(String value);
	void setCatalog(String value);
	/**
	 * The severity is passed through as an integer level along with the message.
	 */
	void onError(int severity, String message);
	void setTable(String value);
	void setColumn(String value);
	void beginTransaction();
	void endTransaction();
}
