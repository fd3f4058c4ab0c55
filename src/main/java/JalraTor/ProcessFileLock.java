package JalraTor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock held on a file, so that it excludes other processes as well as other threads.
 * Readers share one shared region lock on the file; a writer holds it exclusively.
 */
class ProcessFileLock {

    private static final int POLL_INTERVAL = 50;

    private final ReentrantReadWriteLock localLock = new ReentrantReadWriteLock();
    private RandomAccessFile file;
    private FileLock regionLock;
    private int readers;
    private ConnectorException error;

    ProcessFileLock(String fileName) {
        try {
            this.file = new RandomAccessFile(fileName, "rw");
        } catch (IOException ex) {
            this.error = new ConnectorException("FileLock", "Unable to open the lock file " + fileName + ": " + ex.getMessage(), ex);
        }
    }

    void acquireReadLock(int timeout) throws ConnectorException {
        long deadline = System.currentTimeMillis() + timeout;
        acquireLocal(this.localLock.readLock(), timeout);
        try {
            synchronized (this) {
                if (this.readers == 0) {
                    this.regionLock = lockFile(true, deadline);
                }
                this.readers++;
            }
        } catch (ConnectorException ex) {
            this.localLock.readLock().unlock();
            throw ex;
        }
    }

    void releaseReadLock() throws ConnectorException {
        try {
            synchronized (this) {
                if (this.readers > 0 && --this.readers == 0) {
                    releaseFile();
                }
            }
        } finally {
            this.localLock.readLock().unlock();
        }
    }

    void acquireWriteLock(int timeout) throws ConnectorException {
        long deadline = System.currentTimeMillis() + timeout;
        acquireLocal(this.localLock.writeLock(), timeout);
        try {
            synchronized (this) {
                this.regionLock = lockFile(false, deadline);
            }
        } catch (ConnectorException ex) {
            this.localLock.writeLock().unlock();
            throw ex;
        }
    }

    void releaseWriteLock() throws ConnectorException {
        try {
            synchronized (this) {
                releaseFile();
            }
        } finally {
            this.localLock.writeLock().unlock();
        }
    }

    ConnectorException getError() {
        return this.error;
    }

    void touch() throws ConnectorException {
        checkOpen();
        try {
            this.file.getFD().sync();
        } catch (IOException ex) {
            throw new ConnectorException("FileLock", ex.getMessage(), ex);
        }
    }

    RandomAccessFile getFile() {
        return this.file;
    }

    private void acquireLocal(Lock lock, int timeout) throws ConnectorException {
        checkOpen();
        try {
            if (!lock.tryLock(Math.max(timeout, 0), TimeUnit.MILLISECONDS)) {
                throw new ConnectorException("FileLock", "Timed out waiting for the lock.");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ConnectorException("FileLock", "Interrupted while waiting for the lock.", ex);
        }
    }

    private FileLock lockFile(boolean shared, long deadline) throws ConnectorException {
        try {
            while (true) {
                FileLock lock = null;
                try {
                    lock = this.file.getChannel().tryLock(0L, Long.MAX_VALUE, shared);
                } catch (OverlappingFileLockException ex) {
                    lock = null;
                }
                if (lock != null) {
                    return lock;
                }
                if (System.currentTimeMillis() >= deadline) {
                    throw new ConnectorException("FileLock", "Timed out waiting for the lock file.");
                }
                Thread.sleep(POLL_INTERVAL);
            }
        } catch (IOException ex) {
            throw new ConnectorException("FileLock", ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ConnectorException("FileLock", "Interrupted while waiting for the lock file.", ex);
        }
    }

    private void releaseFile() throws ConnectorException {
        if (this.regionLock == null) {
            return;
        }
        try {
            this.regionLock.release();
        } catch (IOException ex) {
            throw new ConnectorException("FileLock", ex.getMessage(), ex);
        } finally {
            this.regionLock = null;
        }
    }

    private void checkOpen() throws ConnectorException {
        if (this.file == null) {
            throw this.error;
        }
    }
}
