/*
 * Holds a first-recorded error and a separately set pending error behind a caller-supplied lock,
 * along with line-ending constants and config and status hooks for subclasses. recordError keeps
 * the first error until it is cleared, and throwPendingErrors rethrows and clears whatever is
 * held.
 */
package JalraTor;

class SynchronizedErrorHolder {

  public static final int NO_ERROR_CODE = 0;
  public static final int SYNC_NULL_CODE = 202;
  public static final int UNSUPPORTED_CODE = 303;

  public static final String EMPTY = "";
  public static final String CR = "\r";
  public static final String LF = "\n";
  public static final String CRLF = CR + LF;

  public static final int ZERO_VALUE = 0;
  public static final int ONE_VALUE = 1;

  public static final byte[] CR_BYTES = new byte[1];
  public static final byte[] LF_BYTES = new byte[1];
  public static final byte[] CRLF_BYTES = new byte[2];
  public static final byte[] CRLF_CRLF_BYTES = new byte[4];

  static {
    CR_BYTES[ZERO_VALUE] = (byte) 0x0d;
    LF_BYTES[ZERO_VALUE] = (byte) 0x0a;

    CRLF_BYTES[ZERO_VALUE] = (byte) 0x0d;
    CRLF_BYTES[1] = (byte) 0x0a;

    CRLF_CRLF_BYTES[ZERO_VALUE] = (byte) 0x0d;
    CRLF_CRLF_BYTES[1] = (byte) 0x0a;
    CRLF_CRLF_BYTES[2] = (byte) 0x0d;
    CRLF_CRLF_BYTES[3] = (byte) 0x0a;
  }

  protected DataException lastError = null;
  protected DataException pendingError = null;
  protected Object syncObject = null;

  protected SynchronizedErrorHolder(Object syncObj) {
    setSyncObject(syncObj);
  }

  public Object getSyncObject() {
    return syncObject;
  }

  /**
   * A null lock is rejected with code 202, so the synchronized blocks that use it never get null.
   */
  public void setSyncObject(Object syncObj) {
    if (syncObj == null) {
      throw new DataException(SYNC_NULL_CODE, "Synchronization object cannot be null.");
    }
    syncObject = syncObj;
  }

  /**
   * Null clears the recorded error; otherwise only the first error is kept, wrapped in
   * DataException if needed, and later ones are dropped until it is cleared.
   */
  public void recordError(Exception t) {
    synchronized (syncObject) {
      if (t == null) {
        lastError = null;
      } else  if (lastError == null) {
        lastError = (t instanceof DataException) ? (DataException) t :
                  new DataException(t);
      }
    }
  }

  protected DataException getError() {
    return lastError;
  }

  /**
   * Each finally clears the field being thrown, so an error surfaces once; when both are set, the
   * pending error waits for a later call.
   */
  protected void throwPendingErrors() throws DataException {
    synchronized (syncObject) {
      if (lastError != null) {
        try {
          throw lastError;
        } finally {
          lastError = null;
        }
      }
      if (pendingError != null) {
        try {
          throw pendingError;
        } finally {
          pendingError = null;
        }
      }
    }
  }

  public void setPendingError(DataException err) {
    pendingError = err;
  }

  /**
   * Default answer for every name; subclasses override it to serve config properties.
   */
  protected String getConfigValue(ConfigEntry2 entry) throws DataException {
    throw new DataException(202, "Unknown config property name \"" +
                            entry.getName() + "\".");
  }

  public String getConfig(String name) throws DataException {
    return getConfigValue(new ConfigEntry2(name));
  }

  /**
   * Null maps to status 0 "OK"; otherwise the error's code and message go to applyStatus, an empty
   * hook here.
   */
  public void applyError(DataException e) {
    if (e != null) {
      applyStatus(e.getErrorCode(), e.getMessage());
    } else {
      applyStatus(0, "OK");
    }
  }

  public void applyStatus(int code, String message) {
  }

  public int getLength(String str) {
    return str.length();
  }

}
