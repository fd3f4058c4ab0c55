package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PropertyDescriptorsTest {

	private static final String[] COLUMNS = { "Name", "Category", "Default" };

	@Test
	void rowsAreFilledRowMajorAndFoundByNameIgnoringCase() throws Exception {
		PropertyDescriptors props = new PropertyDescriptors(
				new String[] { "Server", "Connection", "localhost", "Timeout", "Misc", "30", "Extra" }, COLUMNS);
		assertEquals(2, props.size());
		assertEquals("Timeout", props.getName(1));
		assertEquals("localhost", props.getDefault("SERVER"));
		assertThrows(ConnectorException.class, () -> props.getName(2));
		assertThrows(ConnectorException.class, () -> props.getName("Port"));
	}

	@Test
	void sortOrdersByCategoryThenName() throws Exception {
		PropertyDescriptors props = new PropertyDescriptors(
				new String[] { "User", "Auth", "", "Password", "Auth", "", "Port", "Connection", "" }, COLUMNS);
		props.sort();
		assertEquals("Password", props.getName(0));
		assertEquals("User", props.getName(1));
		assertEquals("Port", props.getName(2));
	}
}
