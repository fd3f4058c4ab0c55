package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AttributeValueTest {

	@Test
	void guidAndSidAttributesReadAsTextWhenTheConnectionConvertsThem() {
		DirectoryConnection context = new DirectoryConnection(3, true, true);
		byte[] guid = { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99, (byte) 0xaa,
				(byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };
		AttributeValue value = new AttributeValue(context, "objectGUID", guid, 0);
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", new String(value.getDecodedBytes()));
		value.setEncodedBytes("00112233-4455-6677-8899-aabbccddeeff".getBytes());
		assertArrayEquals(guid, value.getBytes());

		byte[] sid = { 1, 2, 0, 0, 0, 0, 0, 5, 0x15, 0, 0, 0, (byte) 0xe8, 0x03, 0, 0 };
		AttributeValue account = new AttributeValue(context, "objectSid", sid, 0);
		assertEquals("S-1-5-21-1000", new String(account.getDecodedBytes()));
		account.setEncodedBytes("S-1-5-21-1000".getBytes());
		assertArrayEquals(sid, account.getBytes());
		assertEquals("UTF8", account.getEncoding());

		AttributeValue plain = new AttributeValue(new DirectoryConnection(2, false, false), "objectGUID", guid, 0);
		assertArrayEquals(guid, plain.getDecodedBytes());
	}
}
