/*
 * Presents a Segment as a list node of type 1: the name comes from the segment's name, the prefix
 * from its segment name, and the segment itself serves as both attribute views.
 */
package JalraTor;

class MetadataWrapper extends ListNode
{

    private Segment wrapped;

    public MetadataWrapper(Segment delegate)
    {
        wrapped = delegate;
    }

    @Override
    public String getName()
    {
        return wrapped.getName();
    }

    @Override
    public String getPrefix()
    {
        return wrapped.getSegmentName();
    }

    @Override
    public int getNodeType()
    {
        return 1;
    }

    @Override
    public Segment getAttributes()
    {
        return wrapped;
    }

    @Override
    public Segment getAttributeList()
    {
        return wrapped;
    }
}
