package JalraTor;

/**
 * Hears what MimeEncoder reports while it reads a message: each part's data as it is decoded,
 * and the progress status.
 */
public interface ResponseListener2 {
	void onData(int index, String name, byte[] value);

	void onStatus(int status);
}
