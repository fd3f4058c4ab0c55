package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cdata.sql.RebuildOptions;
import org.junit.jupiter.api.Test;

class IdentifierQuoterTest {

	private static RebuildOptions options(boolean upper, boolean lower) {
		return new RebuildOptions("\"%s\"", "?", false, false, false, upper, lower);
	}

	@Test
	void followsTheCaseTheDatabaseStores() {
		assertEquals("ORDERS", IdentifierQuoter.normalize(" Orders ", options(true, false)));
		assertEquals("orders", IdentifierQuoter.normalize("Orders", options(false, true)));
		assertEquals("ORDERS", IdentifierQuoter.normalize("Orders", options(true, true)));
		assertEquals(" Orders ", IdentifierQuoter.normalize(" Orders ", options(false, false)));
	}

	@Test
	void leavesMissingNamesAndOptionsAlone() {
		assertNull(IdentifierQuoter.normalize(null, options(true, false)));
		assertEquals("", IdentifierQuoter.normalize("", options(true, false)));
		assertEquals("Orders", IdentifierQuoter.normalize("Orders", null));
	}
}
