/*
 * Declares a receiver for named entries: flags and flag arrays, plain, indexed and typed text,
 * multi-part and binary entries, index entries with parallel value arrays, bytes written at an
 * offset, and removal or clearing by name. Every method returns void, so implementers take data in
 * but report nothing back.
 */
package JalraTor;

public interface TraceSink3 {

	public void setFlag(String name, boolean value);

	public void setFlags(String name, boolean[] values);

	public void setIndexedText(String name, int index, String text);

	public void setIndexedFlags(String name, int index, boolean[] values);

	public void setIndexedValue(String name, int index, String value);

	public void removeEntry(String name);

	public void setTypedValue(String name, int index, String value);

	public void addEntry(String name, int index, String first, String second);

	public void addBlobEntry(String name, byte[] data, String first, String second, String third, boolean[] flags);

	public void addIndexEntry(String name, String first, String second, int[] indexes, String[] firstValues, String[] secondValues, String[] thirdValues);

	public void setText(String name, String text);

	public void clearEntry(String name);

	public void writeBlock(String name, long offset, byte[] data);
}
