package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SdeElementTest {

	@Test
	void anEnumeratedElementTakesOnlyItsListedValues() {
		SdeElement element = new SdeElement();
		assertTrue(element.matchesValue("anything"));
		element.addValueList("AA, BB,,CC");
		assertTrue(element.matchesValue("BB"));
		assertFalse(element.matchesValue("DD"));
	}

	@Test
	void itsDeclarationCarriesTheValuesAndOccurrences() throws Exception {
		SdeElement element = new SdeElement();
		element.setName("N101");
		element.setMinOccurs(0);
		element.setMaxOccurs(1);
		element.addEnumValue("BT");
		element.addEnumValue("ST");
		assertTrue(element.isOptional());
		XmlElement declaration = element.getOwner();
		assertEquals("sde", declaration.getName());
		assertEquals("BT,ST", declaration.getAttribute("enum"));
		assertEquals("0", declaration.getAttribute("minOccurs"));
	}
}
