/*
 * Growable list of ints in an array that starts at ten slots and grows by half each time it fills.
 */
package JalraTor;

public class IntList {

    private int count = 0;
    private int[] arr = null;

    public IntList() {
        clear();
    }

    public void clear() {
        count = 0;
        arr = new int[10];
    }

    public int size() {
        return count;
    }

    public int get(int index) {
        return arr[index];
    }

    public void add(int value) {
        if (count==arr.length) {
            // Growth example: 10 → 15 → 22 slots, with existing values copied over.
            int[] temp = new int[arr.length+(arr.length/2)];
            System.arraycopy(arr, 0, temp, 0, arr.length);
            arr = temp;
        }
        arr[count++] = value;
    }

}
