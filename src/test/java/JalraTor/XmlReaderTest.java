package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlReaderTest {

	@Test
	void aDocumentThatBreaksItsSchemaIsRefused(@TempDir Path dir) throws Exception {
		Path xsd = dir.resolve("order.xsd");
		Files.writeString(xsd, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:element name=\"order\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"qty\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
		XmlReader facade = new XmlReader();
		facade.setValidating(false);
		facade.setSchema(xsd.toString());
		facade.loadString("<order><qty>3</qty></order>");
		facade.setXPath("/order/qty");
		assertEquals("3", facade.getText());
		assertThrows(ChannelException.class, () -> facade.loadString("<order><qty>three</qty></order>"));
	}

	@Test
	void aReadOnlyDocumentKeepsItsText(@TempDir Path dir) throws Exception {
		Path xml = dir.resolve("a.xml");
		Files.writeString(xml, "<a><b>1</b></a>");
		XmlReader facade = new XmlReader();
		facade.setValidating(false);
		facade.loadFile(xml.toString());
		facade.setXPath("/a/b");
		assertThrows(ChannelException.class, () -> facade.setText("2"));
		facade.setReadOnly(false);
		facade.setText("2");
		assertEquals("2", facade.getText());
	}
}
