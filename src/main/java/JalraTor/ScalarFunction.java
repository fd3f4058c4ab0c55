package JalraTor;

/**
 * A named function evaluated against a row of values.
 */
public interface ScalarFunction
{

	String getName() throws SqlException;
	
	String evaluate(ResultRow item, String[] udtrTables) throws SqlException;
	
	String evaluateRow(ResultRow row) throws SqlException;

	String getDescription();
}
