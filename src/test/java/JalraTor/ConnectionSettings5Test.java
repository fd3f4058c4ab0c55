package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ConnectionSettings5Test {

	@Test
	void urlFillsCredentialsServerPortAndCatalog() {
		ConnectionSettings5 s = new ConnectionSettings5();
		s.setUrl("odbc://scott:tiger@db.local:5432/sales");
		assertEquals("scott", s.getUser());
		assertEquals("tiger", s.getPassword());
		assertEquals("db.local", s.getServer());
		assertEquals("5432", s.getPort());
		assertEquals("sales", s.getDatabase());
		assertThrows(ChannelException.class, () -> s.setPort("99999"));
	}

	@Test
	void settingsSurviveSaveAndLoadAndIgnoreCase() {
		ConnectionSettings5 s = new ConnectionSettings5();
		s.addSetting("Database", "  main ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.save(out);
		ConnectionSettings5 t = new ConnectionSettings5();
		t.load(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(t.hasSetting("DATABASE"));
		assertEquals("main", t.getDatabase());
		assertEquals("main", t.resolveValue("database"));
		assertEquals("other", t.resolveValue(" other "));
	}

	@Test
	void valuesAndOptionsFollowTheirRules() {
		ConnectionSettings5 s = new ConnectionSettings5();
		assertTrue(s.isValid("anything"));
		s.addValue("Yes");
		assertTrue(s.isValid("yes"));
		assertFalse(s.isValid("no"));
		s.setCaseSensitive(true);
		assertFalse(s.isValid("yes"));
		s.addOption("Timeout", "30", "r");
		assertThrows(ChannelException.class, () -> s.addOption("Timeout", "10", ""));
		assertThrows(ChannelException.class, () -> s.updateOption("Missing", "1", ""));
	}
}
