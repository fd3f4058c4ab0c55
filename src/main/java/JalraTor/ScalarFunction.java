package JalraTor;

/**
 * A named function evaluated against a row of values.
 */
public interface ScalarFunction
{

	String getName() throws SqlException;
	
	String evaluate(Row item, String[] udtrTables) throws SqlException;
	
	String evaluateRow(Row row) throws SqlException;

	String getDescription();
}
