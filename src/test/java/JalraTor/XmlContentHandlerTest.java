package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XmlContentHandlerTest {

	@Test
	void valuesAreFoundByThePathAsRegistered() {
		XmlContentHandler handler = new XmlContentHandler();
		handler.addPath("/order/item");
		assertTrue(handler.parse("<Order><Item>a</Item><ITEM>b</ITEM></Order>"));
		assertEquals(2, handler.getValueCount("/order/item"));
		assertEquals("b", handler.getValue("/order/item", 1));
	}
}
