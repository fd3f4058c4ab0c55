/*
 * Callback that receives one range given as lower and upper long bounds.
 */
package JalraTor;

public interface RangeCallback {

    void onRange(long lowerBound, long upperBound);

}
