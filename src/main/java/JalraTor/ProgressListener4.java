/*
 * Callback for leveled messages and progress as bytes processed plus a percentage.
 */
package JalraTor;

public interface ProgressListener4 {

    void onMessage(int level, String message);

    void onProgress(long bytesProcessed, int percent);
}
