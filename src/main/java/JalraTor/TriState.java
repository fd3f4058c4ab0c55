/*
 * Three-valued logic value built on OptionValue, with shared TRUE, FALSE and UNKNOWN instances;
 * UNKNOWN holds a null value. or and and follow the usual three-valued rules, and equalTo yields
 * UNKNOWN whenever either side equals UNKNOWN.
 */
package JalraTor;

public class TriState extends OptionValue
{
    public static TriState TRUE = new TriState(true);
    public static TriState FALSE = new TriState(false);
    public static TriState UNKNOWN = new TriState();

    public static TriState or(Value a, Value b)
    {
        TriState result;

        // TRUE on either side decides or, so or(TRUE, UNKNOWN) is TRUE while or(FALSE, UNKNOWN) is
        // UNKNOWN.
        if (a.equals(TriState.TRUE) || b.equals(TriState.TRUE))
        {
            result = TriState.TRUE;
        }
        else if (a.equals(TriState.FALSE) && b.equals(TriState.FALSE))
        {
            result = TriState.FALSE;
        }
        else
        {
            result = TriState.UNKNOWN;
        }

        return result;
    }

    public static TriState and(Value a, Value b)
    {
        TriState result;

        if (a.equals(TriState.TRUE) && b.equals(TriState.TRUE))
        {
            result = TriState.TRUE;
        }
        else if (a.equals(TriState.FALSE) || b.equals(TriState.FALSE))
        {
            result = TriState.FALSE;
        }
        else
        {
            result = TriState.UNKNOWN;
        }

        return result;
    }

    public static TriState equalTo(Value a, Value b)
    {
        TriState result;

        if (a.equals(UNKNOWN) || b.equals(UNKNOWN))
        {
            result = TriState.UNKNOWN;
        }
        else
        {
            result = a.equals(b) ? TriState.TRUE : TriState.FALSE;
        }

        return result;
    }

    private TriState()
    {
        super(null, null);
    }

    private TriState(Boolean value)
    {
        super(value, (value == null ? NULL_VALUE.toString() : (value ? "true" : "false")));
    }

    @Override
    public String toString()
    {
        if (getValue() == null) return NULL_VALUE.toString();
        return super.toString();
    }

    @Override
    public Value copy() throws Exception
    {
        Object newVal = getValue();
        // A null value is copied through the no-argument constructor, so the copy stays unknown
        // rather than becoming a Boolean.
        return newVal == null ? new TriState() : new TriState((Boolean)newVal);
    }

    @Override
    public int hashCode()
    {
        Object thisVal = getValue();
        // Unknown hashes to -2147483647, true to Integer.MAX_VALUE and false to 0, so the three
        // states have distinct hashes.
        return thisVal == null ? -2147483647 : ((Boolean)thisVal ? Integer.MAX_VALUE : 0);
    }
}
