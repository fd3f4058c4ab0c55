/*
 * A byte array paired with a read or write position that starts at zero.
 */
package JalraTor;

class ByteCursor {
    byte[] data;
    int position = 0;
}
