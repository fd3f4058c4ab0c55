package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeyValuePairTest {

	@Test
	void cloneKeepsItsOwnNameAndValue() throws Exception {
		KeyValuePair original = new KeyValuePair("host", "alpha");
		KeyValuePair copy = (KeyValuePair) original.clone();
		assertEquals("alpha", copy.getValue());
		copy.setName("port");
		copy.setValue("beta");
		assertEquals("host", original.getName());
		assertEquals("alpha", original.getValue());
	}
}
