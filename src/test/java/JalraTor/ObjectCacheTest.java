package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ObjectCacheTest {

    @Test
    void clearClosesEveryEntryEvenWhenOneFailsAndEmptiesTheStore() {
        AtomicInteger closed = new AtomicInteger();
        ObjectCache cache = new ObjectCache(null);
        cache.put("failing", () -> {
            closed.incrementAndGet();
            throw new IllegalStateException("close failed");
        });
        cache.put("plain", closed::incrementAndGet);

        cache.clear();

        assertEquals(2, closed.get());
        assertNull(cache.get("failing"));
        assertNull(cache.get("plain"));
    }
}
