package JalraTor;

public abstract class ResettableCounter extends DoubleValue {

    private long count = 0;

    protected ResettableCounter(Object owner) {
        // The counter keeps its own long count, separate from the value passed to the base class.
        super (owner, -99, false);
    }

    protected abstract void onReset();

    /**
     * The copy carries only the count; any state a subclass keeps must be copied by its
     * newInstance.
     */
    public ResettableCounter copy() {
        ResettableCounter counter = newInstance();
        counter.count = count;
        return counter;
    }

    protected abstract ResettableCounter newInstance();

    /**
     * The count is cleared before onReset runs, so the hook sees zero.
     */
    public void reset() {
        count = 0;
        onReset();
    }

    public void increment() {
        count += 1;
    }

    /**
     * True while the counter holds no value.
     */
    public boolean isEmpty() {
        return isNull();
    }

    /**
     * Stores the value of the counter; a counter that gathers several values overrides it.
     */
    public void put(Object value) {
        setValue(value);
    }

    public long getCount() {
        return count;
    }

    protected void clearCount() {
        count = 0;
    }

}
