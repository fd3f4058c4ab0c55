package JalraTor;

/**
 * A source of random bytes: nextBytes fills the whole array.
 */
public abstract class RandomEngine
{
	public abstract void nextBytes(byte[] data);
}
