/*
 * Receives strings one at a time through a single callback.
 */
package JalraTor;

public interface StringSink
{
	void accept(String line);
}
