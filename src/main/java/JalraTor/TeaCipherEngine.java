package JalraTor;

public class TeaCipherEngine extends CipherBase {

    /**
     * Passes 7 as the third base argument.
     */
    public TeaCipherEngine(Object owner, Object context) {
        super(owner, context, 7);
    }

    /**
     * The algorithm is stored as the base class length.
     */
    public void setAlgorithm(int algorithm) {
    	setLength(algorithm);
    }

    public int getAlgorithm() {
        return getLength();
    }

}
