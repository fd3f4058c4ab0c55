package JalraTor;

/**
 * Holds the name, provider and SQL that a subclass uses in getResult.
 */
abstract class ResultSetBuilder {
    protected String name;
    protected DataProviderBase owner;
    protected String sql;

    public abstract AbstractBulkBase getResult() throws Exception;

    public void setProvider(DataProviderBase owner) {
        this.owner = owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSql(String csql) {
        sql = csql;
    }
}
