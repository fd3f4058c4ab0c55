package JalraTor;

/**
 * The execution tip a data source gives for an IN criteria: whether the values of the IN list or
 * sub-query are sent in batches, in what form, and how many rows one batch holds (-1 for all).
 */
class InClauseTip {

	enum Kind {
		/** The criteria is sent as it stands. */
		Disabled,
		/** Each batch becomes one IN list. */
		InList,
		/** Each batch becomes one IN list, and the results are read page by page. */
		PagedInList,
		/** Each row becomes its own equality criteria. */
		PerRow,
		/** Every row goes into a single IN list. */
		Ultimate
	}

	private final Kind kind;
	private final int batchSize;

	public InClauseTip(Kind kind, int batchSize) {
		this.kind = kind;
		this.batchSize = kind == Kind.Ultimate ? -1 : batchSize;
	}

	public boolean isEnabled() {
		return kind != Kind.Disabled;
	}

	public boolean isPaged() {
		return kind == Kind.PagedInList;
	}

	public boolean useInList() {
		return kind != Kind.PerRow;
	}

	public int getBatchSize() {
		return batchSize;
	}
}
