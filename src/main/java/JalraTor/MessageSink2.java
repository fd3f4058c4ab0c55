package JalraTor;

/**
 * Receives the events of a streaming parser: a name opens an element, text fills it, and the name
 * again closes it. Errors arrive with their level.
 */
public interface MessageSink2 {
	void reset();

	void writeDebug(String name);

	void appendText(String text);

	void appendLine(String name);

	void setLevelText(int level, String text);

	void writeWarning(String text);

	void writeError(String text);

	void flush();
}
