/*
 * A task that resets itself on every accumulate call, whatever the request, outcome or context;
 * newInstance yields a fresh ResettableCursor.
 */
package JalraTor;

class ResettableCursor extends ErrorCloseTask
{
    @Override
    protected ResettableCounter newInstance()
    {
        return new ResettableCursor();
    }

    @Override
    public void accumulate(int requestId, boolean success, QueryContext context)
    {
        reset();
    }
}
