package JalraTor;

/**
 * Names of the tables in the in-memory store.
 */
class TableNames
{
	/**
	 * The table name without the "#TEMP" suffix (any case) that routes a statement to the
	 * in-memory store, e.g. "LastResultInfo#temp" gives "LastResultInfo". Only the last '#' counts.
	 */
	public static String normalize(String name)
	{
		int index = name.lastIndexOf('#');
		if (index > -1 && "TEMP".equalsIgnoreCase(name.substring(index + 1)))
			return name.substring(0, index);
		return name;
	}
}
