package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReferenceInfoTest {

	@Test
	void referenceUriKeepsFragmentsApartFromExternalUris() {
		ReferenceInfo local = new ReferenceInfo();
		local.setUri("#body");
		assertEquals("body", local.getUri());
		assertEquals(false, local.isExternalUri());
		ReferenceInfo external = new ReferenceInfo();
		external.setUri("http://example.org/doc.xml");
		assertEquals(true, external.isExternalUri());
		assertEquals("", external.getXmlElement());
	}
}
