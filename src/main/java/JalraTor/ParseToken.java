/*
 * Mutable token record whose public fields hold offsets, length, characters, text, type and a
 * parsed value.
 */
package JalraTor;

public class ParseToken {
  public int startOffset;
  public int endOffset;
  public int length;
  public char[] chars;
  public String text;
  public int offset;
  public int type;
  public Object value;
}
