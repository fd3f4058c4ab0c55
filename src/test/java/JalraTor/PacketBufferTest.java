package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PacketBufferTest {

	@Test
	void packetPatchesItsLengthAndReadsBack() {
		CountedMessage message = new CountedMessage();
		message.setStatus(0xF1);
		message.setSequence(7);
		message.setValue(-2);
		byte[] bytes = message.toBytes();
		assertArrayEquals(new byte[] { 0, 0, 4, 3, (byte) 0xF1, 0, 0, 0, 7, -1, -1, -1, -2 }, bytes);

		CountedMessage read = new CountedMessage();
		read.parse(bytes);
		assertEquals(3, read.getType());
		assertEquals(0xF1, read.getStatus());
		assertEquals(-2, read.getValue());
		// A header that announces more payload than follows is refused.
		bytes[2] = 5;
		assertThrows(ProtocolException.class, () -> new Packet().parse(bytes));
	}

	@Test
	void sliceReadsLengthPrefixedStringsFromItsStart() {
		byte[] data = { 9, 9, 0, 0, 0, 2, 'h', 'i', 1, 0, 0, 0, 1, (byte) 0xE9, 0x12, 0x34 };
		PacketBuffer3 buffer = new PacketBuffer3(data, 2, data.length - 2);
		assertEquals("hi", buffer.readRawString());
		assertEquals(true, buffer.readBoolean());
		assertEquals("\u00e9", buffer.readRawString());
		assertEquals(12, buffer.getPosition());
		assertEquals(0x1234, buffer.readUnsignedShort());
		assertThrows(ProtocolException.class, buffer::readByte);
	}
}
