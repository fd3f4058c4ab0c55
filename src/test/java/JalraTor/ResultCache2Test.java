package JalraTor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ResultCache2Test {

  @Test
  void anEntryIsFoundByItsKeyUntilItGoesStale() {
    ResultCache2 cache = new ResultCache2();
    byte[] fresh = "select 1".getBytes(StandardCharsets.UTF_8);
    byte[] stale = "select 2".getBytes(StandardCharsets.UTF_8);
    CacheEntry kept = new CacheEntry(fresh, "one", 60000);
    cache.put(kept);
    cache.put(new CacheEntry(stale, "two", 0));
    assertSame(kept, cache.get(fresh));
    assertNull(cache.get(stale));
    assertNull(cache.get("select 3".getBytes(StandardCharsets.UTF_8)));
  }
}
