/*
 * Callback interface that receives output as raw byte chunks and blocks, column and row
 * descriptions with null flags, status and message text, plus flush and finish signals.
 */
package JalraTor;

public interface PacketSink
{
	void writeChunk(byte[] buffer, int offset, int length);
	void writeStatus(int location, String text);
	void writeColumn(byte[] buffer, String comment, String name, String type, boolean[] nullFlag);
	void flush();
	void writeBlock(byte[] buffer, int skip, int remaining);
	void finish();
	void writeRow(byte[] buffer, String name, String label, String type, boolean[] nullFlag);
	void writeMessage(String text);
}
