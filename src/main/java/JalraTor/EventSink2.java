package JalraTor;

/**
 * Receives a crypto engine's errors and its progress through the data; the owner that creates
 * the engine hands one in.
 */
public interface EventSink2 {
	public void onEvent(int code, String message);

	public void onCount(long count, int percentage);
}
