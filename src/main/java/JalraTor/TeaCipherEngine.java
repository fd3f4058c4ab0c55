package JalraTor;

public class TeaCipherEngine extends CipherBase {

    /**
     * Passes 7 as the third base argument.
     */
    public TeaCipherEngine(Object count, Object failedIndex) {
        super(count, failedIndex, 7);
    }

    /**
     * Size is stored as the base class length.
     */
    public void setSize(int size) {
    	setLength(size);
    }

    public int getSize() {
        return getLength();
    }

}
