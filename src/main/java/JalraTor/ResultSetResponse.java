package JalraTor;

/**
 * The column definitions that answer COM_FIELD_LIST.
 */
final class ResultSetResponse extends AbstractBulkBase {
	private final ColumnDescriptor5[] columns;

	public ResultSetResponse(ColumnDescriptor5[] columns) {
		this.columns = columns;
	}

	public ColumnDescriptor5[] getColumns() {
		return columns;
	}

	/**
	 * The number of columns the response describes.
	 */
	public long getPosition() {
		return columns.length;
	}
}
