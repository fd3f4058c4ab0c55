/*
 * Looks up a table's data provider by catalog, schema, name and type.
 */
package JalraTor;

public interface CatalogLookup {
    DataProviderBase findTableInfo(String catalog, String schema, String name, String type) throws Exception;
}
