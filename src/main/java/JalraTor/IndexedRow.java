package JalraTor;

/**
 * A row that a JoinRowIndex keeps under its selector key. It is flagged once it has been emitted
 * and committed to the index, so a later pass skips it.
 */
interface IndexedRow extends ValueList, ItemContainer2 {
	boolean isFlagged();

	/**
	 * The record that commit takes back to flag this row as handled.
	 */
	ItemContainer2 getRecord();
}
