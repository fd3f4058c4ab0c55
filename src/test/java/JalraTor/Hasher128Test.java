package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Hasher128Test {

	@Test
	void digestIsMurmurHash3OfTheText() throws Exception {
		// MurmurHash3 x64 128 of these 29 bytes, one block and a 13-byte tail, with seed 3782874213.
		Hasher128 hasher = new Hasher128();
		hasher.update("User=alice;Pooling=true;Max=9");
		assertEquals("-6547676583240313746889950154800088875", hasher.digest());
	}
}
