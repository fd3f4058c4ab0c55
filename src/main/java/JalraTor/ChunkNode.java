/*
 * Holds the fixed description of one indexed chunk (its URL, row count, data size and expiry time)
 * plus a mutable status and a header table that callers fill through putHeader; toString renders
 * every field except the headers.
 */
package JalraTor;

import java.util.Hashtable;

public final class ChunkNode {
	public final String url;
	public final int index;
	public final int rowCount;
	public final int dataSize;
	public final long expiryTime;
	public int status;
	public final Hashtable<String, String> headers;
	
	public static final int STATUS_READY = 1;
	public static final int STATUS_DONE = 2;
	
	public ChunkNode(int index1, int dataSize1, int rowCount1, String url1) {
		// Uses an expiry time of 0L; the arguments run index, dataSize, rowCount, url, which is
		// not the field order.
		this(index1, dataSize1, rowCount1, url1, 0L);
	}
	
	public ChunkNode(int index1, int dataSize1, int rowCount1, String url1, long expiryTime1) {
		url = url1;
		index = index1;
		rowCount = rowCount1;
		dataSize = dataSize1;
		expiryTime = expiryTime1;
		// Every chunk starts as STATUS_READY; status is the only non-final field, so it can later
		// be set, e.g. to STATUS_DONE.
		status = STATUS_READY;
		headers = new Hashtable<String, String>();
	}
	
	public void putHeader(String key, String value) {
		// Hashtable rejects null keys and values, so a null argument throws NullPointerException.
		headers.put(key, value);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ChunkNode {");
		sb.append("Index: ").append(index).append(", ");
		sb.append("Url: ").append(url).append(", ");
		sb.append("RowCount: ").append(rowCount).append(", ");
		sb.append("DataSize: ").append(dataSize).append(", ");
		sb.append("ExpiryTime: ").append(expiryTime).append(", ");
		sb.append("Status: ").append(status).append("}");
		return sb.toString();
	}
	
}
