/*
 * Callback interface for coded notices, warnings and errors, and for row or binary data delivered
 * as byte arrays.
 */
package JalraTor;

public interface RowDataHandler extends ResultListenerBase {
	
	public void onNotice(int columnCount, String message);
	
	public void onWarning(int errorCode, String message);

	public void onError(int errorCode, String message);
	
	public void onRowData(byte[] value);
	
	public void onBinaryData(byte[] value);
	
}
