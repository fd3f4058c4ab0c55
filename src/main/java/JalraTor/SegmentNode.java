package JalraTor;

/**
 * A chain node named "FG" for a single segment, which gives both its attributes and its
 * attribute list; the node type is fixed at 4.
 */
class SegmentNode extends LinkedChain {

    private Segment segment;

    public SegmentNode(Segment segment) {
        this.segment = segment;
    }

    @Override
    public String getName() {
        return "FG";
    }

    @Override
    public String getPrefix() {
        return segment.getSegmentName();
    }

    @Override
    public int getNodeType() {
        return 4;
    }
    
    @Override
    public Segment getAttributes() {
        return segment;
    }

    @Override
    public Segment getAttributeList() {
        return segment;
    }

}
