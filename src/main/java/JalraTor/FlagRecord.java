/*
 * A hashed node list that also serves as an indexed row, carrying a NodeSelector key and a flag
 * that clearFlag turns off; isFlagged reports the opposite of the flag.
 */
package JalraTor;

class FlagRecord extends HashedNodeList implements IndexedRow {
    private boolean flag;
    private NodeSelector key;

    public FlagRecord(int size, boolean flag, NodeSelector key) {
        super(size);
        this.flag = flag;
        this.key = key;
    }

    private FlagRecord(FlagRecord other) throws Exception {
        super(other);
        this.flag = other.flag;
        this.key = other.key;
    }

    @Override
    public boolean isFlag() {
        return this.flag;
    }

    @Override
    public void clearFlag() {
        this.flag = false;
    }

    /**
     * True once the record has been handled, that is once a commit has cleared its flag.
     */
    @Override
    public boolean isFlagged() {
        return !this.flag;
    }

    @Override
    public ItemContainer2 getRecord() {
        return this;
    }

    @Override
    public NodeSelector getKey() {
        return this.key;
    }

    @Override
    protected HashedNodeList copyList() throws Exception {
        // Uses the private copy constructor, so the copy keeps the flag and shares the same key
        // reference.
        return new FlagRecord(this);
    }
}
