package JalraTor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockManagerTest {

    @TempDir
    Path dir;

    @Test
    void fileWriteLockExcludesAnotherHolderUntilReleased() throws Exception {
        String path = dir.resolve("schema.lock").toString();
        LockManager first = new LockManager(LockManager.MODE_FILE, path);
        LockManager second = new LockManager(LockManager.MODE_FILE, path);
        assertNull(first.getLastError());
        assertNotNull(first.getFile());

        first.lockWrite();
        assertThrows(ConnectorException.class, () -> second.lockWriteWithTimeout(100));
        first.unlockWrite();
        second.lockWriteWithTimeout(100);
        second.unlockWrite();
    }

    @Test
    void readersOfOneLockShareItAndHoldOffTheWriter() throws Exception {
        LockManager lock = new LockManager(LockManager.MODE_FILE, dir.resolve("shared.lock").toString());
        lock.lockRead();
        lock.lockReadWithTimeout(100);
        lock.unlockRead();
        CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
            try {
                lock.lockWriteWithTimeout(100);
            } catch (ConnectorException ex) {
                throw new CompletionException(ex);
            }
        });
        assertThrows(CompletionException.class, writer::join);
        lock.unlockRead();
        lock.lockWriteWithTimeout(100);
        lock.unlockWrite();
    }

    @Test
    void unopenableLockFileIsReportedAndRefusesLocking() {
        LockManager lock = new LockManager(LockManager.MODE_FILE,
                dir.resolve("missing" + File.separator + "x.lock").toString());
        assertNotNull(lock.getLastError());
        assertNull(lock.getFile());
        assertThrows(ConnectorException.class, lock::lockWrite);
    }
}
