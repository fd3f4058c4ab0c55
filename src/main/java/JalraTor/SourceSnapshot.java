/*
 * Captures a QuicPacket's numeric value, offset and item flags once at construction, together with
 * a caller-given position, and keeps the packet itself for retrieval and for the ShortPacket check
 * in isAppPacket.
 */
package JalraTor;

/**
 * Snapshot of a record's values, taken when the snapshot is created.
 */
class SourceSnapshot {

    private QuicPacket source;

    long sourceLength;
    long position;
    int sourceType;
    boolean flaggedItems;
    boolean plainItems;

    public SourceSnapshot(QuicPacket source, long pos) {
        this.source = source;
        sourceLength = source.getNumericValue();
        this.position = pos;
        sourceType = source.getOffset();
        plainItems = source.hasPlainItems();
        flaggedItems = source.hasFlaggedItems();
    }

    public boolean isAppPacket() {
        return (source instanceof ShortPacket);
    }

    public QuicPacket getSource() {
        return source;
    }
}
