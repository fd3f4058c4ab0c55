package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The PseudoColumns connection property, as the connection parses it for the wildcard and metadata queries. */
class PseudoColumnFilterTest {

	private static PseudoColumnFilter filter(String connectionString) throws Exception {
		return new ConnectionContext(connectionString).getPseudoColumnFilter();
	}

	@Test
	void tablesAndColumnsMatchIgnoringCaseWithStarForAny() throws Exception {
		PseudoColumnFilter filter = filter("Other=1;PseudoColumns='Orders=Created,Updated;*=RowId'");
		assertTrue(filter.matches("orders", "CREATED"));
		assertTrue(filter.matches("Orders", "updated"));
		assertFalse(filter.matches("Items", "Created"));
		assertTrue(filter.matches("Items", "RowId"));
		assertTrue(filter.matches(null, "Updated"));
		assertTrue(filter("PseudoColumns='Orders=*'").matches("ORDERS", "anything"));
		assertFalse(filter("").matches("Orders", "Created"));
	}

	@Test
	void aPairWithoutExactlyOneEqualsSignIsRejected() {
		assertThrows(ConnectorException.class, () -> filter("PseudoColumns=Orders"));
		assertThrows(ConnectorException.class, () -> filter("PseudoColumns='Orders=a=b'"));
	}
}
