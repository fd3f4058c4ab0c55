package JalraTor;

/**
 * The database metadata a connection keeps for itself, answered by the ODBC driver as
 * AbstractDatabaseMetaData does.
 */
public class OdbcDatabaseMetaData extends AbstractDatabaseMetaData implements java.sql.DatabaseMetaData {

    public OdbcDatabaseMetaData(AbstractOdbcConnection connection) {
        super(connection);
    }
}
