/*
 * Pairs a value with a millisecond timestamp. isExpired treats a negative timeout as never
 * expiring, and copy clones the value as an Object array.
 */
package JalraTor;

class TimedValue {

    public long timestamp;
    public Object value;

    public boolean isExpired(int timeoutSeconds) {
        if (timeoutSeconds < 0) {
            return false;
        }
        // Expired once elapsed milliseconds reach the timeout, so a timeout of 0 is expired as
        // soon as the timestamp is not in the future.
        return (System.currentTimeMillis() - timestamp) >= (timeoutSeconds * 1000);
    }

    public TimedValue copy() {
        TimedValue item = new TimedValue();
        item.timestamp = timestamp;
        // The value must be an Object[] or the cast throws ClassCastException; array clone is
        // shallow, so the elements themselves are shared.
        item.value = ((Object[]) value).clone();
        return item;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
