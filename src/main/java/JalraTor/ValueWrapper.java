/*
 * Counter that remembers the value it was built with: onReset restores it, and newInstance copies
 * both that original and the current value.
 */
package JalraTor;

public class ValueWrapper extends ResettableCounter
{
    private Object value;

    public ValueWrapper(Object value)
    {
        super(value);
        this.value = value;
    }

    @Override
    protected ResettableCounter newInstance()
    {
        ValueWrapper copyCount = new ValueWrapper(this.value);
        copyCount.setValue(this.getValue());
        return copyCount;
    }

    @Override
    protected void onReset()
    {
        this.setValue(this.value);
    }
}
