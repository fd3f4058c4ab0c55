/*
 * A no-argument action, like Runnable, whose run may throw any Exception.
 */
package JalraTor;

public interface ThrowingRunnable {
    void run() throws Exception;
}
