package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class KeyListTest {

	@Test
	void cloneKeepsItsOwnParameters() throws Exception {
		KeyList original = new KeyList(new byte[] { 1, 0, 1 }, new byte[] { 5, 6, 7 });
		KeyList copy = (KeyList) original.clone();
		assertArrayEquals(new byte[] { 5, 6, 7 }, copy.getModulus());
		copy.setModulus(new byte[] { 9, 9 });
		copy.setPrimeP(new byte[] { 3 });
		assertArrayEquals(new byte[] { 5, 6, 7 }, original.getModulus());
		assertArrayEquals(new byte[0], original.getPrimeP());
	}
}
