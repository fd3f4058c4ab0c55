package JalraTor;

/**
 * Holds read position, mark and limit state plus two schema nodes and a name list.
 */
public class ParseState implements Cloneable {
    private long position;
    private long bitCount;
    private long markPosition;
    private long markBitCount;
    private long limit;
    private long flags;
    private SchemaNode firstNode = new SchemaNode();
    private int lastIndex;
    private StringList names = new StringList();
    private SchemaNode secondNode = new SchemaNode();

    public ParseState() {
        reset();
    }

    public void reset() {
        position = 0L;
        bitCount = 0L;
        // -1 means no mark and no limit is set.
        markPosition = -1L;
        markBitCount = 0L;
        limit = -1L;
        flags = 0L;
        lastIndex = -1;
        names.clear();
        firstNode.reset();
        secondNode.reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same SchemaNode and StringList objects with the
        // original.
        return super.clone();
    }
}
