package JalraTor;

import org.bouncycastle.crypto.engines.ISAACEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ISAAC random numbers: the keystream of Bouncy Castle's ISAAC engine keyed with the seed.
 */
class IsaacGenerator {
  private final ISAACEngine engine = new ISAACEngine();

  public void seed(byte[] seed) {
    engine.init(true, new KeyParameter(seed));
  }

  public void fill(byte[] buffer) {
    engine.processBytes(new byte[buffer.length], 0, buffer.length, buffer, 0);
  }

  public int nextValue() {
    byte[] bytes = new byte[4];
    fill(bytes);
    return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
  }
}
