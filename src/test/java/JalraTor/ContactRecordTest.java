package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ContactRecordTest {

	@Test
	void cloneKeepsItsOwnTextFields() throws Exception {
		ContactRecord original = new ContactRecord();
		original.setName("Ann");
		original.setCity("Oslo");
		ContactRecord copy = (ContactRecord) original.clone();
		assertEquals("Ann", copy.getName());
		copy.setName("Bob");
		assertEquals("Ann", original.getName());
		copy.reset();
		assertEquals("Oslo", original.getCity());
		assertEquals("", copy.getCity());
	}
}
