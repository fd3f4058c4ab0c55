package JalraTor;

/**
 * Receives the flags and the HTTP status that a statement relay passes on.
 */
public interface ReadableSource extends ResultListener2 
{
	void onFlags(int index, int len, boolean[] flags);

	void onStatus(int status, String response, String headers, long received, String body, String encoding, String after);
}
