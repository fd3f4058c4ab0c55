package JalraTor;

/**
 * Callback reporting progress as a current count out of a total.
 */
interface ProgressListener {
	public void onProgress( int current, int total );
}
