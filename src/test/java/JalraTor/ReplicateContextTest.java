package JalraTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ReplicateContextTest {

	@Test
	void statementOptionsOverrideCacheOptionsAndDefaults() throws Exception {
		ReplicateContext defaults = ReplicateContext.create("SkipDeleted", null, null);
		Hashtable<String, String> statement = new Hashtable<String, String>();
		ReplicateContext.parseOptions("BatchSize=500, Warnings=DATA_TRUNCATE", statement);
		statement.put("droptable", "false");

		ReplicateContext options = ReplicateContext.create("DropTable=true;Interval=60", statement, defaults);

		assertTrue(options.skipDeleted);
		assertFalse(options.dropTable);
		assertEquals(60, options.getInterval());
		assertEquals(500, options.batchSize);
		assertArrayEquals(new String[] { "DATA_TRUNCATE" }, options.warnings);
		assertEquals(-1, options.maxNameLength);
		assertFalse(defaults.dropTable);
	}

	@Test
	void aSecondReplicateOfAHeldTableGivesUpAsBusyAfterItsWait() throws Exception {
		ReplicateGate held = new ReplicateGate("ReplicateContextTest.Orders");
		held.acquire(1000);
		try {
			assertThrows(BusyException.class, () -> new ReplicateGate("ReplicateContextTest.Orders").acquire(50));
		} finally {
			held.release();
		}
	}
}
