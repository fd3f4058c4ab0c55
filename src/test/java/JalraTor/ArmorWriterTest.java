package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ArmorWriterTest {

	@Test
	void crc24MatchesTheOpenPgpCheckValue() {
		assertEquals(0x21CF02, ArmorWriter.crc24("123456789".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void armorsAPublicKeyBlockWithItsChecksum() {
		TextBuffer out = new TextBuffer();
		byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
		ArmorWriter.armor(out, data, data.length, 1);
		assertEquals("-----BEGIN PGP PUBLIC KEY BLOCK-----\r\n\r\nMTIzNDU2Nzg5\r\n=Ic8C\r\n"
				+ "-----END PGP PUBLIC KEY BLOCK-----\r\n", out.getText());
	}

	@Test
	void refusesOtherBlockTypes() {
		assertThrows(ProtocolException.class, () -> ArmorWriter.armor(new TextBuffer(), new byte[1], 1, 7));
	}
}
