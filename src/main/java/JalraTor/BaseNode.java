package JalraTor;

class BaseNode extends RowCounts {

    public String label;
    public int depth;
    public long startTime;

    public BaseNode() {
        // 4 is passed to the RowCounts constructor.
        super(4);
    }

}
