/*
 * Declares a one-method callback that receives an integer status code.
 */
package JalraTor;

public interface IntCallback {
    void accept(int statusCode);
}
