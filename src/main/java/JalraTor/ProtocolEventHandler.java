/*
 * Declares callbacks, on top of ResultListenerBase, for reporting status, error and warning
 * messages with numeric codes. Others add, remove, clear, flush or delete named entries, or give
 * them byte data, in some cases with a key and a flag array.
 */
package JalraTor;

public interface ProtocolEventHandler extends ResultListenerBase {
  void setStatusMessage(int code, String message);
  
  void addEntry(String name, int value, String text);
  
  void setErrorMessage(int code, String message);
  
  void setWarningMessage(int code, String message);
  
  void removeEntry(String name);
  
  void putBytes(String name, byte[] data);
  
  void putEncryptedBytes(String name, String key, byte[] data, boolean[] flags);
  
  void clearEntry(String name);
  
  void updateEncryptedBytes(String name, String key, byte[] data, boolean[] flags);
  
  void putBytesWithKey(String name, String key, byte[] data);
  
  void deleteEntry(String name);
  
  void flushEntry(String name);
}
