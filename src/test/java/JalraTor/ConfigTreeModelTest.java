package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigTreeModelTest {

	private static ConfigTreeModel modelWith(Object value) {
		ConfigTreeModel model = new ConfigTreeModel();
		model.addEntry("Connection", "Location", "location", "string", value, null, false, false);
		return model;
	}

	@Test
	void showsAQuotedValueWithoutItsQuotes() {
		assertEquals("a;b", modelWith("'a;b'").getValueAt(1));
		assertEquals("plain", modelWith("plain").getValueAt(1));
	}

	@Test
	void aQuotedEditIsShownAsTyped() {
		ConfigTreeModel model = modelWith("");
		model.setValueAt(1, "\"a;b\"");
		assertEquals("'\"a;b\"'", ((ConfigTreeModel.EntryNode) model.getNodeAt(1)).value);
		assertEquals("\"a;b\"", model.getValueAt(1));
	}
}
