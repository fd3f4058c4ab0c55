/*
 * Receives count chars of chars, starting at startIndex.
 */
package JalraTor;

public interface CharSink
{
	void write(char[] chars, int startIndex, int count) throws Exception;
}
