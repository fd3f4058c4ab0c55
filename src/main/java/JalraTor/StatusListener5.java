/*
 * Declares two callbacks: one takes a type and text, the other a count and a value.
 */
package JalraTor;

public interface StatusListener5
{
   public void setLevelText(int type, String text);

   public void notifyCount(long count, int value);
}
