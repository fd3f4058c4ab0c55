/*
 * Declares two callbacks taking a progress value with either a message or a count.
 */
package JalraTor;

public interface ProgressReporter {
    public void report(int progress, String message);
    public void reportCount(long value, int progress);
}
