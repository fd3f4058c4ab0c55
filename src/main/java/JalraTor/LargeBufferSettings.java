package JalraTor;

/**
 * Sets fixed size and rate values on the sponge.
 */
public class LargeBufferSettings extends KeccakSponge {
    public LargeBufferSettings() {
        this.size = 512;
        this.rate = 136;
        this.rate2 = 256;
    }
}
