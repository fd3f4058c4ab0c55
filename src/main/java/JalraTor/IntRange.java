/*
 * Holds two ints, low and high, with no check on their order.
 */
package JalraTor;

public class IntRange
{
    int low;
    int high;
    
    IntRange(final int low, final int high) {
        this.low = low;
        this.high = high;
    }
}
