/*
 * Holds five text values, each kept in its own TextBuffer and read or replaced through a matching
 * getter and setter.
 */
package JalraTor;

public class EventKey implements Cloneable
{
    private TextBuffer source = new TextBuffer();
    private TextBuffer target = new TextBuffer();
    private TextBuffer type = new TextBuffer();
    private TextBuffer group = new TextBuffer();
    private TextBuffer detail = new TextBuffer();

    public String getSource() { return source.getText(); }

    public void setSource(String anSource)
    {
        source.setText(anSource);
    }

    public String getTarget() { return target.getText(); }

    public void setTarget(String anTarget)
    {
        target.setText(anTarget);
    }

    public String getType() { return type.getText(); }

    public void setType(String anType)
    {
        type.setText(anType);
    }

    public String getGroup() { return group.getText(); }

    public void setGroup(String anGroup)
    {
        group.setText(anGroup);
    }

    public String getDetail() { return detail.getText(); }

    public void setDetail(String aDetail)
    {
        detail.setText(aDetail);
    }

    /**
     * Object.clone copies fields one by one, so the copy shares the same five TextBuffer objects,
     * and a setter called on either object changes what both return.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
