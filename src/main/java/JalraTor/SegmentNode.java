package JalraTor;

/**
 * A chain node for a single segment. Start and end are the same segment, and the type code is
 * fixed at 4.
 */
class SegmentNode extends LinkedChain {

    private Segment segment;

    public SegmentNode(Segment segment) {
        this.segment = segment;
    }

    @Override
    public String getTag() {
        return "FG";
    }

    @Override
    public String getName() {
        return segment.getSegmentName();
    }

    @Override
    public int getType() {
        return 4;
    }
    
    @Override
    public Segment getStartSegment() {
        return segment;
    }

    @Override
    public Segment getEndSegment() {
        return segment;
    }

}
