package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigKeysTest {

	@Test
	void sessionValuesOverrideInheritedGlobalsWithoutChangingThem() {
		List<String> reported = new ArrayList<>();
		ConfigKeys global = new ConfigKeys((k, v) -> reported.add(k + "=" + v));
		global.set("max_allowed_packet", "1024");
		global.set("autocommit", "ON");
		ConfigKeys session = new ConfigKeys(null);
		session.inheritFrom(global);
		session.set("MAX_ALLOWED_PACKET", "2048");

		assertEquals(2048L, session.getLong(ConfigKeys.SEED_KEY, 0));
		assertEquals(1024L, global.getLong(ConfigKeys.SEED_KEY, 0));
		assertTrue(session.getBoolean("autocommit", false));
		assertTrue(session.contains("AutoCommit"));
		assertFalse(global.contains("sql_mode"));
		assertArrayEquals(new String[] {"max_allowed_packet", "autocommit"}, session.getNames());
		assertEquals(List.of("max_allowed_packet=1024", "autocommit=ON"), reported);
	}

	@Test
	void unreadableValuesFallBackToTheDefault() {
		ConfigKeys keys = new ConfigKeys(null);
		keys.set("net_buffer_length", "lots");
		keys.set("verbose", "maybe");
		assertEquals(16384, keys.getInt(ConfigKeys.PACKET_BUFFER_SIZE, 16384));
		assertTrue(keys.getBoolean(ConfigKeys.VERBOSE_KEY, true));
	}

	@Test
	void aSnapshotKeepsTheValuesAsTheyStood() {
		ConfigKeys keys = new ConfigKeys(null);
		keys.set("version", "8.0");
		ConfigKeys snapshot = keys.getSettings();
		keys.set("version", "9.0");
		assertEquals("8.0", snapshot.getValue(ConfigKeys.VERSION));
	}
}
