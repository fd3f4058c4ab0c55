package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PssParametersTest {

	private static byte[] encode(PssParameters params) {
		DerWriter out = new DerWriter();
		params.encodeTo(out);
		return out.toByteArray();
	}

	@Test
	void defaultsAreLeftOut() {
		assertArrayEquals(new byte[] { 0x30, 0x00 }, encode(new PssParameters("1.3.14.3.2.26", "1.3.14.3.2.26", 20)));
	}

	@Test
	void sha256WithItsOwnSaltLength() {
		String sha256 = "2.16.840.1.101.3.4.2.1";
		DerWriter seq = new DerWriter(encode(new PssParameters(sha256, sha256, 32)));
		assertEquals(3, seq.getChildCount());
		assertEquals(160, seq.getChild(0).getTag());
		assertEquals(sha256, new DerWriter(seq.getChild(0).getContent()).readOid());
		DerWriter mgf = new DerWriter(seq.getChild(1).getContent());
		assertEquals("1.2.840.113549.1.1.8", mgf.readOid());
		assertEquals(sha256, mgf.readSequence().readOid());
		assertEquals(162, seq.getChild(2).getTag());
		assertEquals(32, new DerWriter(seq.getChild(2).getContent()).getInteger(0));
	}
}
