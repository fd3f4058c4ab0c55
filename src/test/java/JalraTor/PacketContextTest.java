package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The QUIC packet protection of RFC 9001, Appendix A.
 */
class PacketContextTest {

	private static byte[] hex(String s) {
		return ByteUtil.decodeHex(ByteUtil.toBytes(s));
	}

	@Test
	void derivesTheInitialKeysFromTheConnectionId() throws Exception {
		PacketContext context = new PacketContext(null);
		context.setInitialConnectionId(hex("8394c8f03e515708"));
		TlsRecordCipher client = context.getWriteKeys();
		assertArrayEquals(hex("1f369613dd76d5467730efcbe3b1a22d"), client.clientKey);
		assertArrayEquals(hex("fa044b2f42a3fd3b46fb255c"), client.iv);
		assertArrayEquals(hex("9f50449e04a0e810283a1e9933adedd2"), client.headerKey);
		byte[] mask = client.decryptRecord(hex("d1b1c98dd7689fb8ec11d242b123dc9b"));
		assertArrayEquals(hex("437b9aec36"), ByteUtil.copy(mask, 0, 5));
		TlsRecordCipher server = context.getReadKeys();
		assertArrayEquals(hex("cf3a5331653c364c88f0f379b6067e37"), server.clientKey);
		assertArrayEquals(hex("0ac1493ca1905853b0bba03e"), server.iv);
		assertArrayEquals(hex("c206b8d9b9f0f37644430b490eeaa314"), server.headerKey);
	}

	@Test
	void opensTheServersInitialPacket() {
		PacketContext context = new PacketContext(null);
		context.setInitialConnectionId(hex("8394c8f03e515708"));
		byte[] packet = hex("cf000000010008f067a5502a4262b5004075c0d95a482cd0991cd25b0aac406a"
				+ "5816b6394100f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3"
				+ "dbcba3f6ea46c5b7684df3548e7ddeb9c3bf9c73cc3f3bded74b562bfb19fb84"
				+ "022f8ef4cdd93795d77d06edbb7aaf2f58891850abbdca3d20398c276456cbc4"
				+ "2158407dd074ee");
		QuicPacket read = QuicPacket.read(new VarIntBuffer(packet), context);
		assertTrue(read instanceof InitialPacket);
		assertEquals(1L, read.getNumericValue());
		assertTrue(read.getItems().get(1) instanceof CryptoFrame);
	}

	@Test
	void computesTheRetryIntegrityTag() {
		PacketContext context = new PacketContext(null);
		byte[] retry = hex("ff000000010008f067a5502a4262b5746f6b656e");
		assertArrayEquals(hex("04a265ba2eff4d829058fb3f0f2496ba"), context.computeRetryIntegrityTag(hex("8394c8f03e515708"), retry));
	}
}
