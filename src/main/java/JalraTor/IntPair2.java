/*
 * Mutable holder for two public int fields, x and y.
 */
package JalraTor;

class IntPair2
{
  public int x;
  public int y;
}
