/*
 * Holds two int values set at construction and offers no accessors.
 */
package JalraTor;

class IntPair
{
  private int first = 0;
  private int second = 0;

  IntPair(int first, int second)
  {
    this.first = first;
    this.second = second;
  }
}
