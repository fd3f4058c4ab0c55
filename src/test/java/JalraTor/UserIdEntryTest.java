package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UserIdEntryTest {

	/**
	 * A version 4 signature packet whose hashed area holds a creation time, a key expiration and
	 * key flags, with no unhashed subpackets and one empty MPI.
	 */
	private static Attribute2 signature(int sigType, int created, int expiration, int flags) {
		byte[] body = new byte[] {
			4, (byte)sigType, 1, 2, 0, 15,
			5, 2, (byte)(created >> 24), (byte)(created >> 16), (byte)(created >> 8), (byte)created,
			5, 9, (byte)(expiration >> 24), (byte)(expiration >> 16), (byte)(expiration >> 8), (byte)expiration,
			2, 27, (byte)flags,
			0, 0, 0, 0, 0, 0};
		byte[] packet = new byte[body.length + 2];
		packet[0] = (byte)0xC2;
		packet[1] = (byte)body.length;
		System.arraycopy(body, 0, packet, 2, body.length);
		Attribute2 signature = new Attribute2();
		signature.setData(packet, packet.length);
		return signature;
	}

	@Test
	void signatureReadsKeyExpirationAndFlags() {
		Attribute2 binding = signature(0x18, 1000, 86400, 0x0C);
		assertEquals(86400, binding.getKeyExpiration());
		assertEquals(0x0C, binding.getKeyUsage());
		assertEquals(1000, binding.getCreationTime());
	}

	@Test
	void usageComesFromTheNewestBindingOnly() {
		UserIdEntry subkey = new UserIdEntry(null, null);
		assertEquals(0, subkey.getUsageFlags());
		subkey.addSignature(signature(0x18, 2000, 0, 0x02));
		subkey.addSignature(signature(0x18, 1000, 0, 0x0C));
		subkey.addSignature(signature(0x28, 3000, 0, 0x01));
		assertEquals(0x02, subkey.getUsageFlags());
	}
}
