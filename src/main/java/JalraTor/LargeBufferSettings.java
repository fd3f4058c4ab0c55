package JalraTor;

/**
 * Sets fixed capacity and rate values on the sponge.
 */
public class LargeBufferSettings extends KeccakSponge {
    public LargeBufferSettings() {
        this.capacity = 512;
        this.rate = 136;
        this.rate2 = 256;
    }
}
