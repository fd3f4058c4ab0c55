/*
 * Tee stream that sends every written byte to a primary output stream and to a secondary cache
 * stream. While suppressErrors is true, a failed cache write is logged through the request context
 * instead of being thrown.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

class CacheOutputStream extends OutputStream {

	private RequestContext context = null;
	public boolean suppressErrors = true;
	private OutputStream os = null;
	private CacheStream cache = null;
	
	public CacheOutputStream(OutputStream os, CacheStream cache, RequestContext ctx) throws IOException {
		this.os = os;
		this.cache = cache;
		this.context = ctx;
	}
		
	/**
	 * Each stream is set to null once closed, so a second close does nothing and later writes or
	 * flushes skip that stream.
	 */
	public void close() throws IOException {
		if (os != null) {
			os.close();
			os = null;
		}
		if (cache != null) {
			cache.close();
			cache = null;
		}
	}

	/**
	 * Detaches only the cache, so later writes still reach the primary stream.
	 */
	public void closeCache() throws IOException {
		if (cache != null) {
			cache.close();
			cache = null;
		}
	}
	
	public CacheStream getCache() {
		return this.cache;
	}
	
	public void flush() throws IOException {
		if (os != null)
			os.flush();
		if (cache != null)
			cache.flush();
	}

	public void write(byte[] data) throws IOException {
		if (os != null) os.write(data);
		// The primary stream is written first, so a cache failure never undoes primary output;
		// with suppressErrors false, the cache exception reaches the caller.
		if (cache != null) {
			if (!suppressErrors)
				cache.write(data);
			else {
				try {
					cache.write(data);
				} catch (Exception cacheException) {
					context.bridgeLogger.logException("Could not write to cache stream.", cacheException);
				}				
			}
		}
	}
	
	/**
	 * OutputStream's inherited write(byte[], int, int) calls this method once per byte, so ranged
	 * writes also reach both streams.
	 */
	public void write(int data) throws IOException {
		if (os != null) os.write(data);
		if (cache != null) {
			if (!suppressErrors)
				cache.write(data);
			else {
				try {
					cache.write(data);
				} catch (Exception cacheException) {
					context.bridgeLogger.logException("Could not write to cache stream.", cacheException);
				}				
			}
		}
	}

}
