/*
 * Builds a 384-bit digest on the shared 64-bit state digest: the constructor sets the output size
 * and reset loads eight fixed starting words. clone builds a fresh instance and copies the
 * parent's state into it.
 */
package JalraTor;

public class Sha384Digest extends LongStateDigest {
    public Sha384Digest() {
        size = 384;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The fresh instance is already reset, and copyTo then overwrites it with this digest's
        // current state.
        Sha384Digest d = new Sha384Digest();

        super.copyTo(d);

        return d;
    }

    @Override
    public void reset() {
        // The parent reset runs first, so the eight words loaded below are the ones that remain in
        // the state.
        super.reset();

        state[0] = -3766243637369397544L;
        state[1] = 7105036623409894663L;
        state[2] = -7973340178411365097L;
        state[3] = 1526699215303891257L;
        state[4] = 7436329637833083697L;
        state[5] = -8163818279084223215L;
        state[6] = -2662702644619276377L;
        state[7] = 5167115440072839076L;
    }
}
