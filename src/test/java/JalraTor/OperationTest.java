package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OperationTest {

	@Test
	void readsAFormatterInfoBlock() {
		Operation operation = new Operation(null, "JalraTor.SoundexFunction2");
		operation.parseInfo(new SoundexFunction2().describe());

		assertEquals("SOUNDEX(character_expression)", operation.usage);
		assertTrue(operation.description.startsWith("Returns the four-character Soundex code"));
		assertEquals("SqlString", operation.groups.get(0));
		assertEquals(1, operation.inputs.size());
		assertEquals("character_expression", operation.inputs.get(0).name);
		// "req=true" is unquoted and stands for required.
		assertTrue(operation.inputs.get(0).required);
		assertEquals("The four-character Soundex code.", operation.outputs.get(0).desc);
	}

	@Test
	void setPartsJoinsTheBlockAndKeepsOtherAttributes() {
		Operation operation = new Operation("rsb:info", "/scripts/orders.rsb");
		operation.setParts("<rsb:info title=\"Get Orders\" desc=\"All orders\" other:isinternal=\"true\" >",
				"<attr name='id' xs:type='int' alias='OrderId'/><input name=\"top\"/>", "</", "rsb:info", ">");

		assertEquals("Get Orders", operation.name);
		assertEquals("true", operation.attributes.get("isinternal"));
		assertEquals("OrderId", operation.columns.get(0).alias);
		assertEquals("int", operation.columns.get(0).dataType);
		assertFalse(operation.inputs.get(0).required);
		assertTrue(operation.toXml().endsWith("</rsb:info>"));
	}
}
