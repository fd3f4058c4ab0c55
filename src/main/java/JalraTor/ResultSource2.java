/*
 * Cursor contract: moveNext advances and returns a boolean, and getCurrent returns the element at
 * the cursor.
 */
package JalraTor;

interface ResultSource2
{

	public boolean moveNext();

	public Object getCurrent();
}
