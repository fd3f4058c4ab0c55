/*
 * Declares callbacks for chunked writing, end-of-input signalling, and begin, finish and abort
 * steps.
 */
package JalraTor;

interface StreamHandler {
  void writeChunk(final byte[] data);
  
  boolean hasMore();
  
  void setEndOfInput(final boolean endOfInput);
  
  void begin();
  
  void finish();
  
  void abort();
}
