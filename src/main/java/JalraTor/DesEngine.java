package JalraTor;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * The DES block function, Bouncy Castle's, on 8-byte blocks in place. scheduleKeys makes the 32
 * round-key words of the decrypting direction: cipherForward runs them in that order and so
 * decrypts, cipherBackward runs them in reverse order and so encrypts.
 */
class DesEngine extends DESEngine {

	private static final DesEngine ENGINE = new DesEngine();

	static void scheduleKeys(byte[] key, int offset, int[] roundKeys) {
		byte[] k = new byte[8];
		System.arraycopy(key, offset, k, 0, 8);
		System.arraycopy(ENGINE.generateWorkingKey(false, k), 0, roundKeys, 0, 32);
	}

	static void cipherForward(byte[] block, int[] roundKeys) {
		ENGINE.desFunc(roundKeys, block, 0, block, 0);
	}

	static void cipherBackward(byte[] block, int[] roundKeys) {
		int[] reversed = new int[32];
		for (int i = 0; i < 16; i++) {
			reversed[2 * i] = roundKeys[30 - 2 * i];
			reversed[2 * i + 1] = roundKeys[31 - 2 * i];
		}
		ENGINE.desFunc(reversed, block, 0, block, 0);
	}
}
