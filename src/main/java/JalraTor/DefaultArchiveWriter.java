/*
 * A public, no-argument subclass of ArrayAverageFormatter that adds no behavior.
 */
package JalraTor;

public class DefaultArchiveWriter extends ArrayAverageFormatter
{
    public DefaultArchiveWriter()
    {
        super();
    }
}
