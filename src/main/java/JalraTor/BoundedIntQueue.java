/*
 * Fixed-size first-in-first-out queue of ints backed by an array, 128 slots by default. offer
 * appends at the tail and remove takes only the head. Both return 0 on success and 1 when refused.
 */
package JalraTor;

class BoundedIntQueue {

    private int capacity = 128;
    private int[] items  = null;
    private int count    = 0;
    private int flags    = 0;

    public FileTransfer handler;

    BoundedIntQueue() {
        items = new int[capacity];
    }

    public int offer(int value) {
        if (count < capacity) {
            items[count] = value;
            count++;
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Removes only when the head equals value; e.g. with items [5, 7], remove(7) returns 1 and
     * changes nothing, while remove(5) shifts 7 down to index 0.
     */
    public int remove(int value) {
        if (count > 0 && items[0] == value) {
            for (int i = 1; i < count; i++) {
                items[i - 1] = items[i];
            }
            count--;
            return 0;
        } else {
            return 1;
        }
    }

    int peek() {
        return (count > 0) ? items[0] : -1;
    }

    boolean isFull() {
        return count == capacity;
    }

    int size() {
        return count;
    }

    int getFlags() {
        return flags;
    }

    int setFlags(int flags) {
        this.flags = flags;
        return 0;
    }

    /**
     * The backing array grows to the new capacity when that exceeds its length.
     */
    int setCapacity(int capacity) {
        if (capacity > items.length) {
            items = java.util.Arrays.copyOf(items, capacity);
        }
        this.capacity = capacity;
        return 0;
    }
}
