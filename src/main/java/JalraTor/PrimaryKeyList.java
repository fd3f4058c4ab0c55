/*
 * Typed view over AbstractColumnList for PrimaryKeyInfo entries. Each getter finds an entry by
 * position or by name through the base getAt or getByName, casts it and returns one field. The
 * base hooks compare and getColumnName(Object) forward to compareInfos and keyOf, which return 0
 * and null for every entry.
 */
package JalraTor;

import cdata.sql.PrimaryKeyInfo;

public class PrimaryKeyList extends AbstractColumnList
{
    public PrimaryKeyList(PrimaryKeyInfo[] keys)
    {
        super(keys);
    }

    public PrimaryKeyList(PrimaryKeyInfo key)
    {
        super(key);
    }

    public PrimaryKeyList()
    {
        // The no-argument form starts the list with an empty array.
        super(new PrimaryKeyInfo[]{});
    }

    public PrimaryKeyInfo getInfo(int index) throws ConnectorException
    {
        return (PrimaryKeyInfo)getAt(index);
    }

    public PrimaryKeyInfo getInfo(String name) throws ConnectorException
    {
        return (PrimaryKeyInfo)getByName(name);
    }

    public short getKeySeq(int index) throws ConnectorException
    {
        return ((PrimaryKeyInfo)getAt(index)).getKeySeq();
    }

    public short getKeySeq(String name) throws ConnectorException
    {
        return ((PrimaryKeyInfo)getByName(name)).getKeySeq();
    }

    public String getKeyName(int index) throws ConnectorException
    {
        return ((PrimaryKeyInfo)getAt(index)).getKeyName();
    }

    public String getKeyName(String name) throws ConnectorException
    {
        return ((PrimaryKeyInfo)getByName(name)).getKeyName();
    }

    public String getCatalogName(int index) throws ConnectorException
    {
        return ((PrimaryKeyInfo)getAt(index)).getCatalogName();
    }

    public String getCatalogName(String name) throws ConnectorException
    {
        return ((PrimaryKeyInfo)getByName(name)).getCatalogName();
    }
    public String getSchemaName(int index) throws ConnectorException {
        return ((PrimaryKeyInfo)getAt(index)).getSchemaName();
    }
    public String getSchemaName(String name) throws ConnectorException {
        return ((PrimaryKeyInfo)getByName(name)).getSchemaName();
    }
    public String getTableName(int index) throws ConnectorException {
        return ((PrimaryKeyInfo)getAt(index)).getTableName();
    }
    public String getTableName(String name) throws ConnectorException {
        return ((PrimaryKeyInfo)getByName(name)).getTableName();
    }
    public String getColumnName(int index) throws ConnectorException {
        return ((PrimaryKeyInfo)getAt(index)).getColumnName();
    }
    public String getColumnName(String name) throws ConnectorException {
        return ((PrimaryKeyInfo)getByName(name)).getColumnName();
    }

    public PrimaryKeyInfo[] toArray()
    {
        // The result array is sized to the current list, so it holds exactly the stored entries in
        // their order.
        return columns.toArray(new PrimaryKeyInfo[columns.size()]);
    }

    public int compareInfos(PrimaryKeyInfo info1, PrimaryKeyInfo info2)
    {
        // Returns 0 for every pair, so compare treats all entries as equal.
        return 0;
    }

    protected String keyOf(PrimaryKeyInfo info)
    {
        // Returns null for every entry, so the name handed to the base through
        // getColumnName(Object) is always null.
        return null;
    }

    @Override
    protected String getColumnName(Object t)
    {
        return this.keyOf((PrimaryKeyInfo)t);
    }

    @Override
    public int compare(Object v1, Object v2)
    {
        return this.compareInfos((PrimaryKeyInfo)v1, (PrimaryKeyInfo)v2);
    }
}
