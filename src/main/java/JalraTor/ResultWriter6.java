/*
 * Declares a sink that receives output piece by piece: flags, text by field index or by name and
 * ordinal, text pairs, binary data and blobs. Only signatures are declared, so call order and what
 * flush and reset do depend on each implementation.
 */
package JalraTor;

public abstract interface ResultWriter6 {
	public void setFlag(boolean flag);

	public void setFlags(boolean[] flags);

	public void setIndexedText(int fieldIndex, String text);

	public void setNamedValue(String name, int ordinal, String value);

	public void appendText(int fieldIndex, String text);

	public void flush();

	public void replaceText(int fieldIndex, String text);

	public void setIndexedPair(int fieldIndex, String prefix, String suffix);

	public void writeBinary(byte[] headerBytes, String type, String encoding, String fileName, boolean[] flags);

	public void setText(String fieldValue);

	public void reset();

	public void writeBlob(long length, byte[] blob);
}
