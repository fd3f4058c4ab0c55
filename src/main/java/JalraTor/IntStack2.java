/*
 * Growable stack of int values, backed by an array that starts with 16 slots and doubles whenever
 * a push fills it.
 */
package JalraTor;

class IntStack2 {
  private int[] values = new int[16];
  private int capacity = 16;

  private int size;

  public IntStack2() {
    this.size = 0;
  }

  public void clear() {
    this.size = 0;
  }

  public void push(int i) {
    this.values[this.size++] = i;

    if (this.size == this.capacity) {
      int[] arr = new int[this.capacity *= 2];
      System.arraycopy(this.values, 0, arr, 0, this.size);
      this.values = arr;
    }
  }

  /**
   * Callers must check count() first: on an empty stack the array access throws
   * ArrayIndexOutOfBoundsException.
   */
  public int pop() {
    return this.values[--this.size];
  }

  public int peek() {
    return this.values[this.size - 1];
  }

  public int count() {
    return this.size;
  }
}
