/*
 * Holds a name, a data provider and SQL text, set through setters, for subclasses to read when
 * build creates an AbstractBulkBase; nothing here checks that the setters were called first.
 */
package JalraTor;

abstract class ResultSetBuilder {
    protected String name;
    protected DataProviderBase dataProvider;
    protected String sql;

    public abstract AbstractBulkBase build() throws Exception;

    public void setDataProvider(DataProviderBase dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSql(String csql) {
        sql = csql;
    }
}
