package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerWriterTest {

	@Test
	void nestedElementsReadBackInOrder() {
		DerWriter writer = new DerWriter();
		writer.beginSequence();
		writer.writeInteger(-129);
		writer.writeInteger(128);
		writer.writeOid("1.2.840.113549.1.1.11");
		writer.beginTagged(0xA0);
		writer.addOctetString(new byte[200]);
		writer.finish();
		byte[] encoded = writer.toByteArray();
		assertEquals("3081e10202ff7f020200800609", HexFormat.of().formatHex(encoded, 0, 13));
		assertTrue(DerWriter.isValid(encoded));

		DerWriter reader = new DerWriter(encoded);
		assertEquals(4, reader.getChildCount());
		assertEquals(-129, reader.readInteger());
		assertEquals(128, reader.readInteger());
		assertEquals("1.2.840.113549.1.1.11", reader.readOid());
		assertEquals(0xA0, reader.peekTag());
		assertArrayEquals(new byte[200], reader.findTagged(0xA0).readOctetString());
		assertEquals(-1, new DerWriter(encoded).getChild(3).getChild(0).peekTag());
	}

	@Test
	void truncatedOrUnbalancedInputIsRefused() {
		assertFalse(DerWriter.isValid(new byte[] { 0x30, 0x05, 0x02, 0x01 }));
		assertFalse(DerWriter.isValid(new byte[] { 0x30, 0x00, 0x00 }));
		assertThrows(ProtocolException.class, () -> new DerWriter(new byte[] { 0x30, 0x02, 0x02 }).getChildCount());
		assertThrows(ProtocolException.class, () -> new DerWriter().endSequence());
	}
}
