package JalraTor;

/**
 * A counter that can be finalized into an average over its entries.
 */
class AverageAggregate extends ResettableCounter
{
	/**
	 * Constructor.
	 * @param initial The initial average.
	 */
	public AverageAggregate(double initial)
	{
		super(initial);
	}
	
	@Override
	protected void onReset() { }		

	@Override
	protected ResettableCounter newInstance()
	{
		return new AverageAggregate((Double) getValue());
	}

	/**
	 * Finalize the statistics for this aggregate.
	 * @param n The number of entries in the aggregate (e.g. value 5 means divide the count
	 *           by 5 - 1).
	 * @param sum Whether or not we are sum'ing the aggregate.
	 * @param avg Whether or not we are averaging the aggregate.
	 */
	public void finalizeStats(int n, boolean sum, boolean avg)
	{
		// First, reset if we need to sum.
		if (sum)
			this.reset();
		
		// Next, calculate the average if we need to.
		if (avg)
		{
			long it = this.getCount();
			// The count is divided by n - 1; e.g. count 10 with n 5 gives 2.5, and n of 1 or less
			// gives 0.
			setValue(n <= 1 ? 0 : (double) it / (n - 1));
		}

		increment();
	}
}
