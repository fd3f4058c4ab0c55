/*
 * Callback that receives an integer index through notifyIndex.
 */
package JalraTor;

interface IndexListener
{
  public void notifyIndex(int index);
}
