/*
 * Presents a list of ForeignKeyInfo entries on top of AbstractColumnList. Each property accessor
 * comes in an index form, which fetches the entry through getAt, and a name form, which fetches it
 * through getByName. Both forms cast the entry to ForeignKeyInfo, read one property and let any
 * ConnectorException from the lookup pass through. The base class asks for an item's name through
 * getColumnName and for ordering through compare, and both overrides forward to the keyName and
 * compareForeignKeys hooks.
 */
package JalraTor;

import cdata.sql.ForeignKeyInfo;

public class ForeignKeyList extends AbstractColumnList {
    public ForeignKeyList(ForeignKeyInfo[] foreignKeyArray) {
        super(foreignKeyArray);
    }

    public ForeignKeyList(ForeignKeyInfo foreignKey) {
        super(foreignKey);
    }
    
    /**
     * Starts from a zero-length array rather than null, so the list begins empty.
     */
    public ForeignKeyList() {
        super(new ForeignKeyInfo[0]);
    }
    
    /**
     * The cast assumes every stored item is a ForeignKeyInfo; any other item makes it throw
     * ClassCastException.
     */
    public ForeignKeyInfo getForeignKey(int index) throws ConnectorException {
        return (ForeignKeyInfo)this.getAt(index);
    }
    
    public ForeignKeyInfo getForeignKey(String name) throws ConnectorException {
        return (ForeignKeyInfo)this.getByName(name);
    }
    
    /**
     * The accessors below all follow this shape: look up the entry, cast it, read one field. Only
     * the name-based forms depend on how the base class matches names.
     */
    public String getPkCatalogName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getPkCatalogName();
    }
    
    public String getPkCatalogName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getPkCatalogName();
    }
    
    public String getPkSchemaName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getPkSchemaName();
    }
    
    public String getPkSchemaName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getPkSchemaName();
    }
    
    public String getPkTableName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getPkTableName();
    }
    
    public String getPkTableName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getPkTableName();
    }
    
    public String getPkColumnName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getPkColumnName();
    }
    
    public String getPkColumnName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getPkColumnName();
    }
    
    public String getFkCatalogName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getFkCatalogName();
    }
    
    public String getFkCatalogName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getFkCatalogName();
    }
    
    public String getFkSchemaName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getFkSchemaName();
    }
    
    public String getFkSchemaName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getFkSchemaName();
    }
    
    public String getFkTableName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getFkTableName();
    }
    
    public String getFkTableName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getFkTableName();
    }
    
    public String getFkColumnName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getFkColumnName();
    }
    
    public String getFkColumnName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getFkColumnName();
    }
    
    public String getPkName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getPkName();
    }
    
    public String getPkName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getPkName();
    }
    
    public String getFkName(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getFkName();
    }
    
    public String getFkName(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getFkName();
    }
    
    /**
     * Deferrability comes back as the int that ForeignKeyInfo reports, unlike the string-valued
     * accessors above.
     */
    public int getDeferrability(int index) throws ConnectorException {
        return ((ForeignKeyInfo)this.getAt(index)).getDeferrability();
    }
    
    public int getDeferrability(String name) throws ConnectorException {
        return ((ForeignKeyInfo)this.getByName(name)).getDeferrability();
    }
    
    /**
     * Copies the inherited columns collection into a new typed array of exactly its size, so an
     * empty list yields a zero-length array.
     */
    public ForeignKeyInfo[] getAll() {
        return this.columns.toArray(new ForeignKeyInfo[this.columns.size()]);
    }
    
    /**
     * Hook that supplies the name for an entry; getColumnName forwards to it.
     */
    protected String keyName(ForeignKeyInfo foreignKey) {
        return null;
    }
    
    /**
     * Ordering hook between two keys that compare forwards to; a result of zero ranks the two as
     * equal.
     */
    public int compareForeignKeys(ForeignKeyInfo foreignKey1, ForeignKeyInfo foreignKey2) {
        return 0;
    }
    
    @Override
    protected String getColumnName(final Object item) {
        return this.keyName((ForeignKeyInfo)item);
    }
    
    /**
     * Base-class comparison entry point; both arguments must be ForeignKeyInfo for the casts to
     * succeed.
     */
    @Override
    public int compare(final Object item1, final Object item2) {
        return this.compareForeignKeys((ForeignKeyInfo)item1, (ForeignKeyInfo)item2);
    }
}
