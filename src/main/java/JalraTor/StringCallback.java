/*
 * Declares a one-method callback that receives a single string value.
 */
package JalraTor;

public interface StringCallback {
    void accept(String paramString);
}
