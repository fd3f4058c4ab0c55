package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CacheRegistryTest {

	@Test
	void oneHandlePerKeyUntilTheLastUserReleasesIt() {
		CacheRegistry registry = new CacheRegistry();
		CacheHandle first = registry.getHandle("k");
		assertSame(first, registry.getHandle("k"));
		assertNotSame(first, registry.getHandle("other"));
		registry.release("k");
		assertSame(first, registry.getHandle("k"));
		registry.release("k");
		registry.release("k");
		assertNotSame(first, registry.getHandle("k"));
	}

	@Test
	void cacheKeyIsTheDigestOfItsParts() {
		CacheKeyBuilder a = new CacheKeyBuilder();
		a.update("cluster-1");
		CacheKeyBuilder b = new CacheKeyBuilder();
		b.update("cluster-1");
		CacheKeyBuilder c = new CacheKeyBuilder();
		c.update("cluster-2");
		String key = a.digestHex();
		assertEquals(64, key.length());
		assertEquals(key, b.digestHex());
		assertNotEquals(key, c.digestHex());
	}
}
