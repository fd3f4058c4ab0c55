package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PlatformKeyedHashEngineTest {

	/** Bytes written before the final ones count toward the MAC; reset starts over. */
	@Test
	void macCoversEveryWriteUpToTheFinalOne() throws Exception {
		byte[] key = "secret".getBytes(StandardCharsets.US_ASCII);
		byte[] data = "hello, world".getBytes(StandardCharsets.US_ASCII);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));

		PlatformKeyedHashEngine encoder = new PlatformKeyedHashEngine();
		encoder.init("HmacSHA256", key);
		encoder.update(data, 0, 5, false);
		encoder.update(data, 5, data.length - 5, true);
		assertArrayEquals(mac.doFinal(data), encoder.getMac());

		encoder.reset();
		assertEquals(0, encoder.getMac().length);
	}
}
