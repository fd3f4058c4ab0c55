package JalraTor;

/**
 * Receives messages, each given as a type code and text.
 */
public interface MessageSink7
{
	public void write(int type, String message);
}
