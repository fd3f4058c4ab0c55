/*
 * A function resolver that resolves, looks up and registers nothing. It marks a formula column as
 * server-side unless the column name matches, ignoring case, one of CacheQueryExecutor's special
 * function names.
 */
package JalraTor;

import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlTable;

class ServerSideFunctionResolver implements IFunctionResolver{

	@Override
	public IFunction resolveFunction(SqlFormulaColumn column) throws Exception {
		return null;
	}

	@Override
	public IFunction lookup(String name, int length, String dateasstring) {
		return null;
	}

	@Override
	public void register(IFunction function) throws Exception {
	}

	@Override
	public boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column) {
		//not using server side if it is special function
		for(int i=0;i<CacheQueryExecutor.SPECIAL_FUNCTIONS.length;i++){
			// The loop returns false at the first match; only a full pass with no match reaches
			// true.
			if(StringUtils3.equalsIgnoreCase(column.getColumnName(), CacheQueryExecutor.SPECIAL_FUNCTIONS[i])){
				return false;
			}
		}
		
		return true;
	}

}
