package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PrivilegeSetTest {

	@Test
	void bitsGrantOneFlagAtATimeAndAllPrivilegesGrantsEveryNamedCheck() throws Exception {
		PrivilegeSet set = new PrivilegeSet("sales", "sales");
		set.writeInt(1 | PrivilegeSet.CREATE_FLAG);
		assertTrue(set.matchesInt(1));
		assertTrue(set.matchesInt(PrivilegeSet.CREATE_FLAG));
		assertTrue(set.matchesValue(MySqlPrivilege.Create_user_priv));
		assertFalse(set.matchesInt(1 | PrivilegeSet.CREATE_FLAG));
		assertFalse(set.matchesValue(MySqlPrivilege.Select_priv));
		set.writeValue(MySqlPrivilege.All_priv);
		assertTrue(set.matchesValue(MySqlPrivilege.Select_priv));
	}

	@Test
	void aCopyKeepsTheNameAndNoLongerSharesGrants() throws Exception {
		PrivilegeSet set = new PrivilegeSet("sales", "sales");
		set.writeInt(8);
		BaseDescriptor copy = set.copy();
		copy.writeInt(4);
		assertEquals("sales", copy.getName());
		assertTrue(copy.matchesInt(8));
		assertTrue(copy.matchesInt(4));
		assertFalse(set.matchesInt(4));
		assertTrue(new AdminPrincipal("root").copy().matchesInt(64));
	}

	@Test
	void theProcessPrivilegeIsFoundByName() {
		assertEquals(MySqlPrivilege.Process_priv, PrivilegeMap.fromName("process"));
		assertEquals("PROCESS", PrivilegeNameMap.privilegeName(MySqlPrivilege.Process_priv));
	}
}
