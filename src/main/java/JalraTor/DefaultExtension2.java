/*
 * Adds nothing to RegexFunction beyond a no-argument constructor calling super.
 */
package JalraTor;

public class DefaultExtension2 extends RegexFunction
{
    public DefaultExtension2()
    {
        super();
    }
}
