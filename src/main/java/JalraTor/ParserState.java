/*
 * Mutable parser cursor with bit and byte offsets, nine integer slots, mode, level and finished
 * flag.
 */
package JalraTor;

class ParserState
{
	public int bitOffset;
	public int byteOffset;
	public int slotCount;
	public boolean finished;
	public int[] slots;
	public int mode;
	public int level;
	
	ParserState()
	{
		this.slots = new int[9];
		this.slotCount = this.slots.length;
	}
}
