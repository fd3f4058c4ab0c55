package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RandomNumberGeneratorTest {

	private static RandomNumberGenerator isaac(byte[] seed) {
		RandomNumberGenerator generator = new RandomNumberGenerator(null, new Object());
		generator.setAlgorithm(0);
		generator.setMinValue(0);
		generator.setMaxValue(1000);
		generator.setByteLength(32);
		generator.setSeed(seed);
		return generator;
	}

	@Test
	void isaacRepeatsItsSequenceForTheSameSeedOnly() {
		RandomNumberGenerator first = isaac(new byte[] {1, 2, 3, 4});
		RandomNumberGenerator second = isaac(new byte[] {1, 2, 3, 4});
		RandomNumberGenerator other = isaac(new byte[] {4, 3, 2, 1});
		first.generate();
		second.generate();
		other.generate();
		assertArrayEquals(first.getRandomBytes(), second.getRandomBytes());
		assertFalse(Arrays.equals(first.getRandomBytes(), other.getRandomBytes()));

		first.nextValue();
		second.nextValue();
		assertTrue(first.getLastValue() >= 0 && first.getLastValue() < 1000);
		assertTrue(first.getLastValue() == second.getLastValue());
	}
}
