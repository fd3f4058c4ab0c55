/*
 * Element wrapping one string fixed at construction, with no setter; the no-argument constructor
 * stores an empty string.
 */
package JalraTor;

public class TextValue extends ElementBase
{
    private String value;

    public TextValue(String value)
    {
        this.value = value;
    }

    public TextValue()
    {
        value = "";
    }
    
    public String getValue()
    {
        return value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
