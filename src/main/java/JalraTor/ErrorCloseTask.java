/*
 * Counter that grows by one for each accumulated nonzero error code; the streaming flag and query
 * context are ignored, and reset has nothing extra to clear.
 */
package JalraTor;

class ErrorCloseTask extends RowCounter
{
    @Override
    protected ResettableCounter newInstance() {
        return new ErrorCloseTask();
    }

    @Override
    protected void onReset()
    {
    }

    @Override
    public void accumulate(final int errorCode, final boolean streaming, final QueryContext queryInfo) {
        if (errorCode != 0) {
            increment();
        }
    }
}
