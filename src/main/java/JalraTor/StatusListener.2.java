package JalraTor;

/**
 * Reports status messages and record progress.
 */
public interface StatusListener {
    void onStatus(int code, String statusText);
    void onProgress(long currentRecords, int totalRecords);
}
