/*
 * Contract for a named scalar function that is evaluated against a result row, optionally with a
 * table list, and has a description.
 */
package JalraTor;

public interface ScalarFunction
{

	String getName() throws ConnectorException;
	
	String evaluate(ResultRow item, String[] udtrTables) throws ConnectorException;
	
	String evaluateRow(ResultRow row) throws ConnectorException;

	String getDescription();
}
