package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathBuilderTest {

	@Test
	void theSchemaPathDropsIndexesButKeepsAnEscapedBracket() {
		assertEquals("/json/orders/items", PathBuilder.toSchemaPath("/json/orders[2]/items[0]", false));
		assertEquals("/json/a\\[b/c", PathBuilder.toSchemaPath("/json/a\\[b/c[1]", true));
	}

	@Test
	void aRowPathMatchesItselfOrThroughItsWildcard() {
		assertTrue(PathBuilder.matches("/json/orders/items", "/json/orders/items"));
		assertTrue(PathBuilder.matches("/json/%/items", "/json/orders/items"));
		assertFalse(PathBuilder.matches("/json/orders/items", "/json/orders"));
	}

	@Test
	void namesAreEscapedOnlyWithEscapedKeys() {
		assertEquals("a/b", PathBuilder.escapeName("a/b", false));
		assertEquals("a\\/b\\[0]", PathBuilder.escapeName("a/b[0]", true));
	}
}
