package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PrivilegeCheckerTest {

	@Test
	void tableStatementsNeedTheirPrivilegeOnTheDatabase() throws Exception {
		ServerDatabase sales = new ServerDatabase("sales", "ProviderBase", "database=sales") {
		};
		sales.grant("bob", MySqlPrivilege.Select_priv);
		PrivilegeChecker checker = PrivilegeChecker.create(null, sales);

		assertTrue(checker.hasPrivilege("bob", StatementType2.SELECT));
		assertTrue(checker.hasPrivilege("bob", StatementType2.SHOW_TABLES));
		assertFalse(checker.hasPrivilege("bob", StatementType2.INSERT));
		assertFalse(checker.hasPrivilege("ann", StatementType2.SELECT));
		assertFalse(PrivilegeChecker.create(null, null).hasPrivilege("bob", StatementType2.SELECT));
	}
}
