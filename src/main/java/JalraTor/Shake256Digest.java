package JalraTor;

/**
 * Sets fixed size and rate values on the sponge.
 */
public class Shake256Digest extends KeccakSponge {
    public Shake256Digest() {
        this.size = 512;
        this.rate = 136;
        this.rate2 = 256;
    }
}
