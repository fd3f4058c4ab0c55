package JalraTor;

/**
 * Holds read position, mark and limit state plus two decoder states and a name list.
 */
public class ParseState implements Cloneable {
    private long position;
    private long bitCount;
    private long markPosition;
    private long markBitCount;
    private long limit;
    private long flags;
    private DecoderState firstNode = new DecoderState();
    private int lastIndex;
    private StringList names = new StringList();
    private DecoderState secondNode = new DecoderState();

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

    /**
     * The coder's state of the same name: the length, match, literal, repeat-length and
     * short-repeat buffers and the previous byte.
     */
    public static class DecoderState implements Cloneable {
        private TextBuffer lenState;
        private TextBuffer matchState;
        private TextBuffer literalState;
        private int previousByte;
        private TextBuffer repLenState;
        private TextBuffer shortRepState;

        public DecoderState() {
            this.lenState = new TextBuffer();
            this.matchState = new TextBuffer();
            this.literalState = new TextBuffer();
            // -1 means no previous byte has been seen yet.
            this.previousByte = -1;
            this.repLenState = new TextBuffer();
            this.shortRepState = new TextBuffer();
        }

        public void reset() {
            this.lenState.reset();
            this.matchState.reset();
            this.literalState.reset();
            this.previousByte = -1;
            this.repLenState.reset();
            this.shortRepState.reset();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // A shallow copy: the clone shares the same TextBuffer objects.
            return super.clone();
        }
    }
}
