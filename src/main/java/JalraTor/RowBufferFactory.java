package JalraTor;

/**
 * Makes the rows that system tables, procedures and caches fill: a writable item of attributes.
 */
public final class RowBufferFactory {

	private RowBufferFactory() {
	}

	public static ResultRow create() {
		return new ItemAdapter(new RowKey(), true);
	}

	/**
	 * A new row holding the attributes of the given one; null stays null.
	 */
	public static ResultRow copy(ResultRow row) throws ConnectorException {
		if (row == null)
			return null;
		ItemAdapter copy = new ItemAdapter(new RowKey(), true);
		copy.copyFrom(row);
		return copy;
	}
}
