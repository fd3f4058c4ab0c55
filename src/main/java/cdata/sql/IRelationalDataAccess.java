/*
 * Lists catalogs and users that match a filter string, and switches the current catalog.
 */
package cdata.sql;

public interface IRelationalDataAccess
{
	public IResultSet getRelationalCatalogs(String schemaFilter) throws Exception;
	public IResultSet getRelationalUsers(String userFilter) throws Exception;
	public void changeCatalog(String newCatalog) throws Exception;
}
