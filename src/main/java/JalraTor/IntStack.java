/*
 * A growable last-in-first-out stack of ints that starts with 16 slots and doubles its capacity
 * when full.
 */
package JalraTor;

class IntStack
{
  private int[] values = new int[16];
  private int capacity = 16;
  
  private int size = 0;
  
  public IntStack() {}
  
  public void clear()
  {
    // Only the count is reset; the grown array and capacity are kept.
    this.size = 0;
  }
  
  public void push(int value)
  {
    this.values[(this.size++)] = value;
    // Growth happens right after a push fills the last slot, so the next push always has room;
    // e.g. the 16th push grows capacity to 32.
    if (this.size == this.capacity)
    {
      this.capacity *= 2;
      
      int[] grown = new int[this.capacity];
      System.arraycopy(this.values, 0, grown, 0, this.size);
      this.values = grown;
    }
  }
  
  /**
   * Callers must ensure count() > 0; on an empty stack this throws ArrayIndexOutOfBoundsException,
   * and so does peek.
   */
  public int pop()
  {
    return this.values[(--this.size)];
  }
  
  public int peek()
  {
    return this.values[(this.size - 1)];
  }
  
  public int count()
  {
    return this.size;
  }
}
