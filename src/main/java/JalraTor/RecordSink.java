/*
 * Callback interface, extending BlobSink, through which a producer pushes parsed results. These
 * cover text and attributes, indexed entries, labels, names and keys, flag arrays, and whole
 * records with encoding and timestamps. They also cover byte ranges, data blocks and column-level
 * events. It sets no order of calls, and implementers keep whatever state the calls build.
 */
package JalraTor;

public interface RecordSink extends BlobSink
{
	public void setText(int eventType, String value);
	public void putEntry(String name, int index, String value);
	public void setLabel(int index, String value);

	public void setAttribute(String name, String value);

	public void setFlags(String flags, boolean[] values);

	public void addRecord(String data, String encoding, String contentType, String creationTime, String modificationTime, boolean isDeleted);

	public void setMode(int value);
	public void setRange(int index, long offset, int length);
	public void clearAt(int index);
	public void setName(int index, String value);
	public void setKeyValue(int index, String value, String isLocked);

	void onColumnFlags(int index, boolean[] flags);
	void onColumnCount(int count);
	void onIndexRow(String uri, int offset, int size, String name, boolean[] asc);
	void onNames(String[] names, boolean[] hasTable);
	void onBlock(byte[] data, String uri, long offset, int length);
}
