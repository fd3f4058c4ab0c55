package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeySizeTest {

	@Test
	void sizeMustFallOnAStepOfARange() {
		KeySize[] sizes = { new KeySize(128, 256, 64), new KeySize(40, 40, 0) };
		assertTrue(KeySize.isLegal(sizes, 192));
		assertTrue(KeySize.isLegal(sizes, 40));
		assertFalse(KeySize.isLegal(sizes, 160));
		assertFalse(KeySize.isLegal(sizes, 320));
		assertFalse(KeySize.isLegal(null, 128));
		assertEquals("Specified size is not valid. Legal sizes: 128 to 256 in steps of 64, 40.",
				KeySize.invalidSize(sizes).getMessage());
	}
}
