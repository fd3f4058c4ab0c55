/*
 * Adds nothing to LogTarget; its constructor only passes both arguments to the parent.
 */
package JalraTor;

public class ConnectionWrapper2 extends LogTarget {
	public ConnectionWrapper2(LogHandle log, String str)
	{
		super(log, str);
	}
}
