/*
 * Pairs a LockManager lock file with a SessionStore so that shared storage is read and written
 * under a lock. create builds an in-memory instance. The open factories place a data file and a
 * matching .lock file in the given directory or the system temp directory, optionally deleting a
 * stale lock first. Callers bracket access with acquire/release for a read lock, or with
 * reacquire/close for a write lock. Each pair opens the store after locking and closes it before
 * unlocking; get and put go straight to the store.
 */
package JalraTor;

import java.io.IOException;

/*
 * This class provides a lock/guard for the shared storage file. The shared
 * storage itself is accessed through a SessionStore.
 */
public class SharedStorageLock
{
  /**
   * 0 for the in-memory variant and 1 for the file-backed one; it is passed into the LockManager
   * constructor.
   */
  private int state;
  private LockManager lockFile;
  private SessionStore storage;
  /**
   * The wait limit for both lock calls; the name gives it in milliseconds, which is one minute.
   */
  private static final int LOCK_TIMEOUT_MS = 60000;
  
  /**
   * Private so that instances come only from the factories, which always set lockFile and storage.
   */
  private SharedStorageLock() {}
  
  public static SharedStorageLock create()
  {
    SharedStorageLock ss = new SharedStorageLock();
    ss.init();
    return ss;
  }
  
  public static SharedStorageLock open(String sharedfile, FileUtilSecret key)
    throws ConnectorException
  {
    SharedStorageLock ss = new SharedStorageLock();
    // A null path falls back to the temp directory, and the timeout of 0 skips the stale-lock
    // check.
    ss.openShared(sharedfile, null, key);
    return ss;
  }
  
  public static SharedStorageLock openInDirectory(String sharedfile, String path, FileUtilSecret key)
    throws ConnectorException
  {
    SharedStorageLock ss = new SharedStorageLock();
    ss.openShared(sharedfile, path, key);
    return ss;
  }
  
  public static SharedStorageLock openWithTimeout(String sharedfile, String path, FileUtilSecret key, int timeoutSecs)
    throws ConnectorException
  {
    SharedStorageLock ss = new SharedStorageLock();
    ss.openShared(sharedfile, path, key, timeoutSecs);
    return ss;
  }
  
  public void acquire()
    throws ConnectorException
  {
    lockFile.lockReadWithTimeout(LOCK_TIMEOUT_MS);
    
    storage.open();
  }
  
  public void release()
    throws ConnectorException
  {
    storage.close();
    
    lockFile.unlockRead();
  }
  
  public void reacquire()
    throws ConnectorException
  {
    lockFile.lockWriteWithTimeout(LOCK_TIMEOUT_MS);
    
    storage.open();
  }
  
  public void close()
    throws ConnectorException
  {
    storage.close();
    
    lockFile.unlockWrite();
  }
  
  public ResultRow get(String key)
    throws ConnectorException
  {
    return storage.lookup(key);
  }
  
  public void put(String key, ResultRow value)
    throws ConnectorException
  {
    storage.register(key, value);
  }
  
  public void flush()
    throws ConnectorException
  {
    // Delegates to the lock manager only; the store is not touched here.
    lockFile.flushFile();
  }
  
  /**
   * The in-memory variant has no lock file path and uses a MemorySharedStorage.
   */
  private void init()
  {
    state = 0;
    lockFile = new LockManager();
    storage = new MemorySharedStorage();
  }
  
  private void openShared(String sharedfile, String path, FileUtilSecret key)
    throws ConnectorException
  {
    openShared(sharedfile, path, key, 0);
  }
  
  private void openShared(String sharedfile, String path, FileUtilSecret key, int timeoutSecs)
    throws ConnectorException
  {
    state = 1;
    
    // If the path is empty and java.io.tmpdir is unset, loc is null and both files stay as bare
    // names.
    String loc = StringUtils3.isNullOrEmpty(path) ? 
      tempDirectory() : path;
    
    // Example: a sharedfile of "cache.dat" gives the lock name "cache.dat.lock" and the data name
    // "cache.dat", both joined to loc.
    String lockFile = sharedfile + ".lock";
    String dataFile = sharedfile;
    if (!StringUtils3.isNullOrEmpty(loc))
    {
      lockFile = StringUtils3.combinePath(loc, lockFile);
      dataFile = StringUtils3.combinePath(loc, dataFile);
    }
    // A lock file older than the timeout is treated as stale and removed
    if ((StringUtils3.fileExists(lockFile)) && (timeoutSecs > 0)) {
      try
      {
        // Example: with timeoutSecs 30, a lock file last modified more than 30000 ms ago is
        // deleted.
        if (timeoutSecs * 1000 + StringUtils.getLastModified(lockFile) < System.currentTimeMillis()) {
          StringUtils3.deleteFile(lockFile);
        }
      }
      catch (IOException ex)
      {
        throw new ConnectorException("SharedStorage", 
          StringUtils3.getErrorMessage(ex), ex);
      }
    }
    this.lockFile = new LockManager(state, lockFile);
    // LockManager reports failure through getLastError rather than by throwing, so the error is
    // rethrown here before any store is created.
    ConnectorException lockError = this.lockFile.getLastError();
    if (lockError != null) {
      throw lockError;
    }
    storage = new FileSharedStorage(dataFile, key);
  }
  
  private static String tempDirectory()
  {
    return StringUtils3.getSystemProperty("java.io.tmpdir", null);
  }
}
