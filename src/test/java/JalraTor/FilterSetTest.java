package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilterSetTest {

	@Test
	void metadataKeyMatchesItemScopeAndTemplateAsWildcardsAndEmptyMatchesAll() {
		FilterSet key = new FilterSet();
		assertTrue(key.matches("f_1", "global", "properties"));

		key.setIdPrefix("f_12*");
		key.setScope("enterprise_*");
		assertTrue(key.matches("f_123", "ENTERPRISE_42", "anyTemplate"));
		assertFalse(key.matches("d_123", "enterprise_42", "anyTemplate"));
		assertFalse(key.matches("f_123", "global", "anyTemplate"));

		key.setTemplate("invoice");
		assertFalse(key.matches("f_123", "enterprise_42", "contract"));

		key.clear();
		assertTrue(key.matches("d_9", "global", "contract"));
	}
}
