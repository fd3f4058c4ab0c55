package JalraTor;

/**
 * A transform whose blocks are tweaked by their position, as in XTS: the number of the first
 * data unit and the length of a unit in bytes.
 */
public interface TweakableCipher {
	void setInitialTweak(long dataUnitNumber);

	void setDataUnitLength(int dataUnitLength);
}
