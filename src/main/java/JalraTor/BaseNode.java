/*
 * Holds a node's label, depth, start time, optional result listener and value; each constructor
 * chains to the no-argument one, which passes 4 to the RowCounts constructor.
 */
package JalraTor;

class BaseNode extends RowCounts {

    public String label;
    public int depth;
    public long startTime;
    protected ResultHandler2 listener;
    protected Object value;

    public BaseNode() {
        super(4);
    }

    public BaseNode(ResultHandler2 listener) {
        this();
        this.listener = listener;
    }

    public BaseNode(ResultHandler2 listener, Object value) {
        this(listener);
        this.value = value;
    }

}
