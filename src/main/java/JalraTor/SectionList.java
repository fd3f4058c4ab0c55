package JalraTor;

class SectionList extends ListBase {
    /**
     * Casts each ListBase item to ByteSink6 on read.
     */
    public ByteSink6 get(int index) {
        return (ByteSink6) items.get(index);
    }
}
