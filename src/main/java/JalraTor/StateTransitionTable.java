package JalraTor;

/**
 * Lookup table that combines two codes into a resulting code.
 * 
 * 
 */
final class StateTransitionTable

{
	/**
	 * Returns the table entry for the given pair of codes.
	 * 
	 * @param state
	 *            the first code, selecting the row
	 * @param input
	 *            the second code, selecting the column
	 * @return the resulting code
	 */
	public static int lookup( int state, int input )
	{
		// Both codes go through the same index map, so the table is square; any unlisted code
		// selects the last row or column, and those give 8.
		return transitionTable[symbolIndex( state )][symbolIndex( input )];
	}

	/**
	 * Returns the row or column index in the table for the given code.
	 * Unlisted codes map to the last index.
	 * 
	 * @param input
	 *            the input as the source of the index
	 * @return the index
	 */
	private static int symbolIndex( int input )
	{
		// The case order must match the row and column order of the table below.
		switch ( input ) {
		case 12:
			return 0;

		case -6:
			return 1;

		case 5:
			return 2;

		case 4:
			return 3;

		case -5:
			return 4;

		case 2:
			return 5;

		case 3:
			return 6;

		case 6:
			return 7;

		case 8:
			return 8;

		case 5000:
			return 9;

		case 5001:
			return 10;

		case 5002:
			return 11;

		case 5003:
			return 12;

		default:
			return 13;
		}
	}

	/**
	 * The lookup table, one row and one column per code index.
	 */
	private static final int[][] transitionTable =
	{
	{
	12, -6, 5, 4, -5, 2, 3, 6, 8, 5000, 5001, 5002, 5003, 8 // 12
	}, { // -6
		-6, -6, 5, 4, -5, 2, 3, 6, 8, 5000, 5001, 5002, 5003, 8
	}, { // 5
		5, 5, 5, 4, -5, 2, 3, 6, 8, 5, 5001, 5002, 5003, 8
	}, { // 4
		4, 4, 4, 4, -5, 2, 3, 6, 8, 4, 4, 5002, 5003, 8
	}, { // -5
		-5, -5, -5, -5, -5, 2, 3, 6, 8, -5, -5, -5, 5003, 8
	}, { // 2
		2, 2, 2, 2, 2, 2, 3, 6, 8, 2, 2, 2, 2, 8
	}, { // 3
		3, 3, 3, 3, 3, 3, 3, 6, 8, 3, 3, 3, 3, 8
	}, { // 6
		6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 8
	}, { // 8
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8
	}, { // 5000
		5000, 5000, 5, 4, -5, 2, 3, 6, 8, 5000, 5001, 5002, 5003, 8
	}, { // 5001
		5001, 5001, 5001, 4, -5, 2, 3, 6, 8, 5001, 5001, 5002, 5003, 8
	}, { // 5002
		5002, 5002, 5002, 5002, -5, 2, 3, 6, 8, 5002, 5002, 5002, 5003, 8
	}, { // 5003
		5003, 5003, 5003, 5003, 5003, 2, 3, 6, 8, 5003, 5003, 5003, 5003, 8
	}, { // any other code
		8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8
	}

	};

}
