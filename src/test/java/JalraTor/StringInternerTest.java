package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StringInternerTest {

	@Test
	void equalRangesShareOneStringAcrossTableGrowth() {
		StringInterner interner = new StringInterner();
		StringBuilder text = new StringBuilder("xxkeyxx");
		String first = interner.intern(text, 2, 5);
		assertEquals("key", first);
		for (int i = 0; i < 200; i++) {
			interner.intern(new StringBuilder("name" + i), 0, ("name" + i).length());
		}
		assertSame(first, interner.intern(new StringBuilder("key"), 0, 3));
		assertNotSame(first, interner.intern(new StringBuilder("kez"), 0, 3));
		assertEquals("", interner.intern(text, 4, 4));
	}
}
