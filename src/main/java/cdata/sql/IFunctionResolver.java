package cdata.sql;

/**
 * Interface function resolver.
 */
public interface IFunctionResolver {
	/**
	 * Resolves the given function.
	 *
	 * @param formulaColumn The client-function to resolve
	 * @return the resolved local function
	 * @throws Exception Thrown if there is an error
	 */
	IFunction resolveFunction(SqlFormulaColumn formulaColumn) throws Exception;

	/**
	 * Looks up the given function.
	 *
	 * @param name The function-name to look up
	 * @param argCount Number of arguments for the function
	 * @param typeSig Data-type signature
	 * @return the resolved local function
	 */
	IFunction lookup(String name, int argCount, String typeSig);

	/**
	 * Registers the given function.
	 *
	 * @param function The function to register
	 * @throws Exception Thrown if there is an error
	 */
	void register(IFunction function) throws Exception;

	/**
	 * Identifies whether the given function is resolved as a server-side function.
	 *
	 * @param table SqlTable object
	 * @param column the function to be checked
	 * @return true if this is resolved as a server-side function
	 */
	boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column);
}
