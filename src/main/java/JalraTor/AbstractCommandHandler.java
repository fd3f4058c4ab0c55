/*
 * Declares what a command handler must do: register tables and functions, turn a database into a
 * data provider, and close.
 */
package JalraTor;

import cdata.sql.IFunction;

abstract class AbstractCommandHandler
{
	
	public abstract DataProviderBase handle(ServerDatabase database) throws Exception;	
	public abstract void register(String tableName, CatalogLookup procedure);
	public abstract void close() throws Exception;
	public abstract void registerFunction(IFunction func);
}
