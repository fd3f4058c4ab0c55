package JalraTor;

/**
* A sponge with a 224-bit output and a rate of 144 bytes.
*/
public class Sha3Digest224 extends PermutationSponge {

	/**
	 * 1152 bits is a 144-byte rate.
	 */
	public Sha3Digest224() {
		this.size = 224;
		this.rate = 1152/8;
		
		this.initialize();
	}

    @Override
    public Object clone()   throws CloneNotSupportedException  {
		// A fresh instance is given this state via copyTo rather than a field-by-field clone.
		Sha3Digest224 clonePlusPlus = new Sha3Digest224();
		copyTo(clonePlusPlus);
		return clonePlusPlus;
    }
}
