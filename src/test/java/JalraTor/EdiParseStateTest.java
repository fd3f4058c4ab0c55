package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EdiParseStateTest {

	private static EdiParseState root() {
		EdiParseState root = new EdiParseState();
		root.init(root, new X12JsonParser());
		return root;
	}

	@Test
	void headerMembersBuildTheInterchangeHeader() {
		EdiParseState interchange = root().advance("");
		EdiParseState header = interchange.advance("meta");
		EdiParseState type = header.advance("type");
		type.text = "ISA";
		type.finish();
		EdiParseState element = header.advance("ISA13");
		EdiParseState value = element.advance("value");
		value.text = "000000905";
		value.finish();
		element.finish();
		header.finish();
		assertEquals("ISA", interchange.result.getSegmentName());
		assertEquals("000000905", interchange.result.getElement(0).getValue());
	}

	/**
	 * A repeat group (an empty name) whose member carries a type turns its element into a
	 * composite repeat; the element still joins its own segment.
	 */
	@Test
	void anElementWithATypedRepeatGroupJoinsItsSegment() {
		EdiParseState interchange = root().advance("");
		EdiParseState header = interchange.advance("meta");
		EdiParseState element = header.advance("ISA11");
		EdiParseState group = element.advance("");
		group.advance("type").finish();
		group.finish();
		element.finish();
		header.finish();
		assertEquals("ISA11", interchange.result.getElement(0).getDisplayName());
	}

	@Test
	void onlyEnvelopeSegmentsOfTheLevelAreTaken() {
		EdiParseState root = root();
		EdiParseState interchange = root.advance("");
		interchange.advance("N1").finish();
		assertNull(root.result);
		interchange.advance("IEA").finish();
		assertEquals("/Interchange", root.result.getSegmentName());
	}
}
