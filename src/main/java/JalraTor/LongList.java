package JalraTor;

class LongList extends ObjectList {
    /**
     * Gets the value at the specified <code>index</code> as a long.
     *
     * @param index
     *            specified index
     * @return the value at the given <code>index</code>
     */
    public long getLong(final int index) {
        // Throws ClassCastException if the item is not a Long, and NullPointerException if it is
        // null.
        return ((Long)this.items.get(index)).longValue();
    }
}
