/*
 * Offers one read/write lock API over two backends chosen at construction: a ProcessFileLock on a
 * named file when the mode is MODE_FILE, and an in-process ReentrantReadWriteLock for any other
 * mode value. Each lock call must be paired with the matching unlock on the same manager. Timeouts
 * are passed on only in file mode; local locks block until acquired. getLastError, getFile and
 * flushFile act only in file mode and otherwise return null or do nothing.
 */
package JalraTor;

import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockManager {

    public static final int MODE_LOCAL = 0;
    public static final int MODE_FILE = 1;

    private int mode;
    private ProcessFileLock fileLock;
    private Lock readLock = null;
    private Lock writeLock = null;

    public LockManager() {
        this(MODE_LOCAL, null);
    }

    /**
     * fileName is used only in file mode; in local mode it is ignored, which lets the no-argument
     * constructor pass null.
     */
    public LockManager(int newMode, String fileName) {
        this.mode = newMode;
        if (mode == MODE_FILE) {
            fileLock = new ProcessFileLock(fileName);
        } else {
            ReadWriteLock lock = new ReentrantReadWriteLock();
            this.readLock = lock.readLock();
            this.writeLock = lock.writeLock();
        }
    }

    /**
     * The value 1000 is handed to the file lock as its timeout; local mode does not use it.
     */
    public void lockRead() throws ConnectorException {
        lockReadWithTimeout(1000);
    }

    public void lockReadWithTimeout(int timeout) throws ConnectorException {
        if (mode == MODE_FILE) {
            fileLock.acquireReadLock(timeout);
        } else {
            // Local reads share the lock and are reentrant; the timeout argument has no effect
            // here.
            readLock.lock();
        }
    }

    public void unlockRead() throws ConnectorException {
        if (mode == MODE_FILE) {
            fileLock.releaseReadLock();
        } else {
            // ReentrantReadWriteLock throws IllegalMonitorStateException if the calling thread
            // does not hold the lock it releases.
            readLock.unlock();
        }
    }

    public void lockWrite() throws ConnectorException {
        lockWriteWithTimeout(1000);
    }

    public void lockWriteWithTimeout(int timeout) throws ConnectorException {
        if (mode == MODE_FILE) {
            fileLock.acquireWriteLock(timeout);
        } else {
            writeLock.lock();
        }
    }

    public void unlockWrite() throws ConnectorException {
        if (mode == MODE_FILE) {
            fileLock.releaseWriteLock();
        } else {
            writeLock.unlock();
        }
    }

    /**
     * Local mode has no recorded error, so this returns null there.
     */
    public ConnectorException getLastError() {
        if (mode == MODE_FILE && fileLock != null) {
            return fileLock.getError();
        }

        return null;
    }

    public void flushFile() throws ConnectorException {
        if (mode == MODE_FILE) {
            fileLock.touch();
        }
    }

    public RandomAccessFile getFile() {
        if (mode == MODE_FILE) {
            return fileLock.getFile();
        }

        return null;
    }

}
