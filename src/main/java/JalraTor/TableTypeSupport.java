/*
 * Reports the fixed table type TABLE and view type VIEW, and holds whatever connection it is
 * given; getConnection returns null until setConnection has been called.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.ISupportConnection;
import cdata.sql.ITableTypeExtension;

public class TableTypeSupport implements ISupportConnection, ITableTypeExtension {
    private IDataConnection connection;

    @Override
    public void setConnection(IDataConnection connection) {
        this.connection = connection;
    }
    
    @Override
    public IDataConnection getConnection() {
        return connection;
    }
    
    @Override
    public String[] getTableTypes() {
        return new String[]{"TABLE"};
    }
    
    @Override
    public String[] getViewTypes() {
        return new String[]{"VIEW"};
    }
}
