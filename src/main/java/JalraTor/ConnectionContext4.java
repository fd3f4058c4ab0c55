package JalraTor;

/**
 * The connection that owns a cloud client's helpers: it receives their trace lines and the buffers
 * they write to the cache.
 */
interface ConnectionContext4 {
	void onTrace(TextBuffer line);

	void onBuffer(TextBuffer buffer);
}
