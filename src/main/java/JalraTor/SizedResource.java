/*
 * An interface with one method, size2, which returns an int.
 */
package JalraTor;

interface SizedResource{
    int size2();
}
