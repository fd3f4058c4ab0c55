/*
 * Builds a BaseBuffer from a key and value, then sets edition 3.
 */
package JalraTor;

public class DefaultBuffer extends BaseBuffer
{
    public DefaultBuffer(Object key, Object value)
    {
        super(key, value);

        setEdition(3);
    }
}
