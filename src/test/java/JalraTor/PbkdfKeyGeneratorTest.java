package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
		byte[] encoded = Base64.getEncoder().encode(raw);
		assertArrayEquals(encoded, generator.getDerivedKey());
		assertArrayEquals(encoded, generator.getDerivedKey());
	}
}
