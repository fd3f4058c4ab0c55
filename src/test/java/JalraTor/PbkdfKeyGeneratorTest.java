package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class PbkdfKeyGeneratorTest {

	@Test
	void theEncodedKeyReadsTheSameEachTime() {
		PbkdfKeyGenerator generator = new PbkdfKeyGenerator(null, new Object());
		generator.setPassword("password".getBytes(StandardCharsets.US_ASCII));
		generator.setSalt("saltsalt".getBytes(StandardCharsets.US_ASCII));
		generator.setIterations(1000);
		generator.setKeyLength(256);
		generator.deriveKey();
		byte[] raw = generator.getDerivedKey();

		generator.setKeyReady(true);
		byte[] encoded = HexFormat.of().withUpperCase().formatHex(raw).getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(encoded, generator.getDerivedKey());
		assertArrayEquals(encoded, generator.getDerivedKey());
	}
}
