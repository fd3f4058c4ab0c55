package JalraTor;

/**
 * A range of sizes in bits, from min to max in steps of step; a step of 0 allows min alone.
 */
public class KeySize
{
	private final int min;
	private final int max;
	private final int step;

	public KeySize(int min, int max, int step)
	{
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public int getMin()
	{
		return min;
	}

	public int getMax()
	{
		return max;
	}

	public int getStep()
	{
		return step;
	}

	/**
	 * Whether size falls on a step of one of the ranges; a range with step 0 holds min alone.
	 */
	public static boolean isLegal(KeySize[] sizes, int size)
	{
		if (sizes == null)
			return false;
		for (int i = 0; i < sizes.length; i++) {
			KeySize range = sizes[i];
			if (size < range.min || size > range.max)
				continue;
			if (range.step == 0 ? size == range.min : (size - range.min) % range.step == 0)
				return true;
		}
		return false;
	}

	public static CryptoException invalidSize(KeySize[] sizes)
	{
		StringBuilder legal = new StringBuilder();
		for (int i = 0; sizes != null && i < sizes.length; i++) {
			if (i > 0)
				legal.append(", ");
			legal.append(sizes[i].min);
			if (sizes[i].max != sizes[i].min)
				legal.append(" to ").append(sizes[i].max).append(" in steps of ").append(sizes[i].step);
		}
		return new CryptoException("Specified size is not valid. Legal sizes: " + legal + ".");
	}
}
