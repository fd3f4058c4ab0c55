/*
 * Declares a size accessor and a row accessor that may throw.
 */
package JalraTor;

public interface Sized {
    int size3();

    int getRow() throws Exception;
}
