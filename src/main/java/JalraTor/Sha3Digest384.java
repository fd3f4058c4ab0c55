/*
 * Configures the sponge for a 384-bit digest with rate 104; clone copies this state into a fresh
 * instance.
 */
package JalraTor;

public class Sha3Digest384 extends PermutationSponge {

  public Sha3Digest384() {
    size = 384;
    rate = 104;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha3Digest384 result = new Sha3Digest384();
    copyTo(result);
    return result;
  }
}
