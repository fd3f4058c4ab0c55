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
}
