/*
 * Mutable holder for a count, a Vector of items and some metadata text.
 */
package JalraTor;

import java.util.Vector;

class ResultBuffer extends ElementBase
{
	public int count = 0;

	public Vector items = new Vector();

	public TextBuffer metadata = new TextBuffer();

	public ResultBuffer()
	{
	}
}
