package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MysqlConfigManagerTest {

	@Test
	void knowsTheServerVariablesInAnyCaseAndRefusesOthers() {
		MysqlConfigManager settings = new MysqlConfigManager();
		assertTrue(settings.isKnown("CHARACTER_SET_CLIENT"));
		assertFalse(settings.isKnown("no_such_variable"));
		settings.set("Character_Set_Results", "latin1");
		assertEquals("latin1", settings.get(MysqlConfigManager.CHARSET_RESULTS));
		assertEquals(ProductInfo.productVersion, settings.get("VERSION"));
	}
}
