/*
 * Receives logged exceptions, plain messages and messages tagged with a name.
 */
package JalraTor;

public abstract interface LogListener
{
    public abstract void onException(Exception exception);
    public abstract void onMessage(String message);
    public abstract void onNamedMessage(String name, String message);
}
