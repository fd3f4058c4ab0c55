package JalraTor;

/** Provides a sink for values.
*/
public interface ValueSink4 {
	/**
	 * Receives a value under its tag.
	 */
	public void acceptBytes(String tag, byte[] value);
	public void accept(int valueType, String value);
}
