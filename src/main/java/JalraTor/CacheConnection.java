/*
 * Declares a data-access connection that also exposes its options table, schema model, display
 * name and default schema, creates statements from write options, and takes a parameter and a
 * behavior code.
 */
package JalraTor;

import cdata.sql.IDataAccess;

import java.util.Hashtable;

public interface CacheConnection extends IDataAccess {
    public Hashtable getOptions();
    public ParseSettings getSchemaModel();
    public String getDisplayName();
    public String getDefaultSchema() throws Exception;
    public TableSource createStatement2(WriteOptions options);
    public void setParameter(Object param);
    public void setBehavior(int behavior);
}
