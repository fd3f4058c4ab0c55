/*
 * Holds a fixed id plus mutable count and offset values, both starting at zero.
 */
package JalraTor;

class RowCounts {
    public final int id;
    public int count;
    public int offset;

    public RowCounts(int id) {
        this.id = id;
    }
}
