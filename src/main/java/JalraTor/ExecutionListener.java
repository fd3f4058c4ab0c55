/*
 * Callback interface for coded messages and integer progress updates.
 */
package JalraTor;

interface ExecutionListener {
	public void onMessage(int code, String message);
	public void onProgress(int current);
	
}
