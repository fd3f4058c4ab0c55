/*
 * Sets the inherited Keccak sponge's size and rate fields to fixed values.
 */
package JalraTor;

public class Shake128Digest extends KeccakSponge
{
  public Shake128Digest()
  {
    this.size = 256;
    this.rate = 168;
    this.rate2 = 128;
  }
}
