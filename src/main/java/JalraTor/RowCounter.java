package JalraTor;

class RowCounter extends ResettableCounter {
	private int count = 0;

	public RowCounter() {
		super(0L);
	}

	@Override
	protected ResettableCounter newInstance() {
		RowCounter instance = new RowCounter();
		instance.count = this.count;
		return instance;
	}

	@Override
	protected void onReset() {
		this.count = 0;
	}

	/**
	 * Starting a group discards any remembered rows before this row is handled.
	 */
	public void accumulate(int processingMode, boolean isGroup,
					 QueryContext ctx) {
		if (isGroup)
			count = 0;
		
		// Mode 0 only remembers the row
		if (processingMode == 0) {
			count++;
		}
		// Otherwise the current row and all remembered rows are counted
		else {
			// Example: two rows seen in mode 0, then one in another mode, adds 3 to the count.
			increment();
			while (count > 0) {
				increment();
				count -= 1;
			}
		}
	}

	@Override
	public void put(Object value) {
		// The value is ignored; counting happens in accumulate.
	}

	@Override
	public Object getValue() {
		return getCount();
	}
}
