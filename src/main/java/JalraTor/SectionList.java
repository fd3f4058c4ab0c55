package JalraTor;

/**
 * Items are cast on access; storing anything else fails with ClassCastException here.
 */
class SectionList extends ListBase {
    public PositionTrackingStream get(int index) {
        return (PositionTrackingStream) items.get(index);
    }
}
