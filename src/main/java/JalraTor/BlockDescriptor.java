/*
 * Holds an index, label, length and flags on a RowCounts built with 1.
 */
package JalraTor;

class BlockDescriptor extends RowCounts {

  public int index;

  public String label;

  public int length;

  public int flags;

  public BlockDescriptor() {
    super(1);
  }
}
