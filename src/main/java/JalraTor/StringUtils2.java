package JalraTor;

import cdata.sql.SqlTable;

public class StringUtils2
{
	
	/**
	 * Compares two strings using a case-insensitive comparison.
	 * 
	 * @return A negative number is returned if LHS is less than RHS, a positive
	 * number is returned if RHS is less than LHS, 0 is returned if the strings are equal.
	 */
	public static int compareIgnoreCase(String lhs, String rhs)
	{
		// null sorts before every non-null string, and two nulls compare equal.
		if (lhs == null)
			return (rhs == null) ? 0 : -1;
		else if (rhs == null)
			return 1;
		else
			return String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
	}


	/**
	 * Uses the same null ordering as compareIgnoreCase, but compares with case.
	 */
	public static int compareCaseSensitive(String lhs, String rhs)
	{
		if (lhs == null)
			return (rhs == null) ? 0 : -1;
		else if (rhs == null)
			return 1;
		else
			return (lhs.compareTo(rhs));
	}
	

	/**
	 * Compares two strings using a case-insensitive comparison.
	 * @return True if the strings are equal, otherwise false.
	 */
	public static boolean equalsIgnoreCase(String lhs, String rhs)
	{
		return compareIgnoreCase(lhs, rhs) == 0;
	}
	
	
	public static boolean isNullOrEmpty(String s)
	{
		return (s == null || s.length() == 0);
	}
	
	
	/**
	 * Returns true if the table is a flat table.
	 */
	public static boolean isFlatTable(SqlTable table)
	{
		// A flat table is one that is neither a nested query nor a nested join. The table must not
		// be null.
		return !table.isNestedQueryTable() && !table.isNestedJoinTable();
	}
}
