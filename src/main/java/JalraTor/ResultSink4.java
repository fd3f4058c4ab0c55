package JalraTor;

/**
 * Receives delimited text as it is parsed: each field's value, then the end of the group (the row)
 * it belongs to.
 */
interface ResultSink4 {
	void addValue(String value);

	void endGroup();
}
