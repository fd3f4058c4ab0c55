package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UmacEngineTest {

	private static String tag(String message, int bits) throws CryptoException {
		UmacEngine umac = new UmacEngine();
		umac.init("abcdefghijklmnop".getBytes(StandardCharsets.US_ASCII), bits);
		byte[] data = message.getBytes(StandardCharsets.US_ASCII);
		umac.update(data, 0, data.length);
		umac.finish("bcdefghi".getBytes(StandardCharsets.US_ASCII));
		StringBuilder sb = new StringBuilder();
		for (byte b : umac.getTag())
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** The test vectors of RFC 4418, for each tag size and for messages of one and two L1 blocks. */
	@Test
	void tagsMatchRfc4418() throws CryptoException {
		assertEquals("113145FB", tag("", 32));
		assertEquals("44B5CB542F220104", tag("aaa", 64));
		assertEquals("185E4FE905CBA7BD85E4C2DC", tag("aaa", 96));
		assertEquals("7A54ABE04AF82D60FB298C3CBD195BCB", tag(new String(new char[1024]).replace('\0', 'a'), 128));
		assertEquals("27F8EF643B0D118D", tag(new String(new char[32768]).replace('\0', 'a'), 64));
	}

	@Test
	void refusesOtherTagSizes() {
		assertThrows(CryptoException.class, () -> new UmacEngine().init(new byte[16], 48));
	}
}
