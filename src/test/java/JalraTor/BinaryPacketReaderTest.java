package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The session's packet reader: bytes from the client go through the session's sink into the
 * reader, which hands on one whole packet (header included) at a time.
 */
class BinaryPacketReaderTest {

	private static byte[] packet(int sequence, int bodyLength) {
		byte[] p = new byte[4 + bodyLength];
		p[0] = (byte) bodyLength;
		p[1] = (byte) (bodyLength >>> 8);
		p[2] = (byte) (bodyLength >>> 16);
		p[3] = (byte) sequence;
		for (int i = 0; i < bodyLength; i++) {
			p[4 + i] = (byte) (i * 7);
		}
		return p;
	}

	private static BinaryPacketReader reader(long maxAllowedPacket) {
		BinaryPacketReader reader = new BinaryPacketReader(new SessionResultSink("1", new MySqlRemotingServer()));
		reader.setVersion(maxAllowedPacket);
		return reader;
	}

	@Test
	void packetsComeOutWholeHoweverTheBytesArrive() throws Exception {
		BinaryPacketReader reader = reader(MessageCodec2.DEFAULT_SEED);
		byte[] first = packet(0, 300);
		byte[] second = packet(255, 20);
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);

		reader.feed(both, 0, first.length + 2);
		PacketHeader2 one = reader.readPacket();
		assertNotNull(one);
		assertEquals(0, one.sequenceId);
		assertArrayEquals(first, one.payload);
		assertNull(reader.readPacket(), "two bytes of a header are not a packet");

		reader.feed(both, first.length + 2, 10);
		assertNull(reader.readPacket(), "a header without its whole body is not a packet");

		reader.feed(both, first.length + 12, second.length - 12);
		PacketHeader2 two = reader.readPacket();
		assertEquals((byte) 255, two.sequenceId);
		assertArrayEquals(second, two.payload);
		assertNull(reader.readPacket());
		assertEquals((byte) 0, PacketHeader2.nextSequence(two.sequenceId));
	}

	@Test
	void aPacketOverMaxAllowedPacketIsRefused() throws Exception {
		BinaryPacketReader reader = reader(100);
		reader.feed(packet(0, 100), 0, 104);
		assertEquals(104, reader.readPacket().payloadLength);
		byte[] tooLong = packet(1, 101);
		reader.feed(Arrays.copyOf(tooLong, 4), 0, 4);
		assertThrows(ConnectorException.class, reader::readPacket);
	}
}
