package JalraTor;

/**
 * Receives a hash engine's messages and its progress through the data.
 */
public interface ProgressListener2 {
	public void onMessage(int code, String message);

	public void onProgress(long bytesProcessed, int percentComplete);
}
