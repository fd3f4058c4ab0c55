/*
 * Holds a position index that stays -1 until setIndex assigns one.
 */
package JalraTor;

abstract class IndexedBase
{
	protected int index = -1;

	public void setIndex(int index) {
		this.index = index;
	}
}
