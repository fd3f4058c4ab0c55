package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class ServerDatabaseTest {

	@Test
	void grantsAddUpPerGrantee() throws Exception {
		ServerDatabase sales = new ServerDatabase("sales", "ProviderBase", "database=sales") {
		};
		sales.grant("ann", 0x08);
		sales.grant("ann", 0x01);
		sales.grant("bob", MySqlPrivilege.Select_priv);

		assertTrue(sales.hasPrivilege("ann", 0x01));
		assertTrue(sales.hasPrivilege("ann", 0x18));
		assertFalse(sales.hasPrivilege("ann", 0x10));
		assertTrue(sales.hasPrivilege("ann", MySqlPrivilege.Select_priv));
		assertTrue(sales.hasPrivilege("bob", MySqlPrivilege.Select_priv));
		assertFalse(sales.hasPrivilege("bob", MySqlPrivilege.Insert_priv));
		assertFalse(sales.hasPrivilege("carl", 0xFF));
		assertEquals(new HashSet<String>(Arrays.asList("ann", "bob")), new HashSet<String>(Arrays.asList(sales.getGrantees())));
	}
}
