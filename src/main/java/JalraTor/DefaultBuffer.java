package JalraTor;

public class DefaultBuffer extends BaseBuffer
{
    public DefaultBuffer(Object key, Object value)
    {
        super(key, value);

        setKind(3);
    }
}
