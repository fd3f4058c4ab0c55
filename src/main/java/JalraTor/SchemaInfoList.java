/*
 * Typed list of SchemaInfo entries on top of AbstractColumnList: the public accessors cast the
 * base class's index and name lookups to SchemaInfo, while the protected overrides give the base
 * class each entry's name (the schema name), its CatalogName and SchemaName fields, and an
 * ordering by catalog then schema.
 */
package JalraTor;

import cdata.sql.SchemaInfo;

public class SchemaInfoList extends AbstractColumnList {

    public SchemaInfoList(SchemaInfo[] infos) {
        super(infos);
    }

    public SchemaInfoList() {
        super(new SchemaInfo[0]);
    }

    public SchemaInfo getSchemaAt(int index) throws ConnectorException {
        return (SchemaInfo)this.getAt(index);
    }

    public SchemaInfo getSchema(String name) throws ConnectorException {
        return (SchemaInfo)this.getByName(name);
    }

    public String getCatalogNameAt(int index) throws ConnectorException {
        return ((SchemaInfo)this.getAt(index)).getCatalogName();
    }

    public String getCatalogName4(String name) throws ConnectorException {
        return ((SchemaInfo)this.getByName(name)).getCatalogName();
    }

    public String getSchemaNameAt(int index) throws ConnectorException {
        return ((SchemaInfo)this.getAt(index)).getSchemaName();
    }

    public String getSchemaName4(String name) throws ConnectorException {
        return ((SchemaInfo)this.getByName(name)).getSchemaName();
    }

    public SchemaInfo[] getSchemas() throws Exception {
        return this.columns.toArray(new SchemaInfo[this.columns.size()]);
    }

    /**
     * Linear scan matching both names without regard to case; an entry whose lookup throws is
     * skipped, and -1 means no match.
     */
    public int findSchemaIndex(String catalogName, String schemaName) {
        int count = this.size();

        for(int i = 0; i < count; ++i) {
            try {
                SchemaInfo s = this.getSchemaAt(i);
                if (StringUtils3.equalsIgnoreCase(catalogName, s.getCatalogName()) && StringUtils3.equalsIgnoreCase(schemaName, s.getSchemaName())) {
                    return i;
                }
            } catch (Exception e) {
            }
        }

        return -1;
    }

    /**
     * A null entry sorts before any non-null one and two nulls compare equal; the schema name is
     * compared only when the catalog comparison returns 0.
     */
    public int compareSchemas(SchemaInfo s1, SchemaInfo s2) {
        if (s1 != null) {
            if (s2 != null) {
                int cc = this.compareStrings(s1.getCatalogName(), s2.getCatalogName());
                if (cc != 0) {
                    return cc;
                } else {
                    return this.compareStrings(s1.getSchemaName(), s2.getSchemaName());
                }
            } else {
                return 1;
            }
        } else {
            return s2 != null ? -1 : 0;
        }
    }

    protected String getSchemaKey(SchemaInfo s) {
        // Only the schema name is the key, so two schemas of the same name in different catalogs
        // share one key.
        return s.getSchemaName();
    }

    protected String getFieldValue(SchemaInfo s, String fieldName) {
        // Field names match ignoring case; any other field name yields an empty string, not null.
        if (StringUtils3.equalsIgnoreCase("CatalogName", fieldName)) {
            return s.getCatalogName();
        } else {
            return StringUtils3.equalsIgnoreCase("SchemaName", fieldName) ? s.getSchemaName() : "";
        }
    }

    @Override
    protected String getNamedPart(Object o, String fieldName) {
        return this.getFieldValue((SchemaInfo)o, fieldName);
    }

    @Override
    protected String getColumnName(Object o) {
        return this.getSchemaKey((SchemaInfo)o);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareSchemas((SchemaInfo)o1, (SchemaInfo)o2);
    }
}
