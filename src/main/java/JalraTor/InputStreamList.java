package JalraTor;

/**
 * Items are cast on access; storing anything else fails with ClassCastException here.
 */
class InputStreamList extends ListBase {
    public InputStreamSource get(int index) {
        return (InputStreamSource) items.get(index);
    }
}
