/*
 * Customises SqlModifier through two hooks, and its setters are meant to be configured before the
 * modifier runs. modifyTable acts only in the TABLE clause and builds a replacement SqlTable only
 * when catalog, schema or name actually changes. modifyColumn applies the same modifier
 * recursively to a subquery in the select list. Both hand their result to the superclass.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

/**
 * Rewrites table references: keeps or fills in catalog and schema according to the qualify flags
 * (dropping them otherwise) and truncates table names longer than the maximum length.
 */
public final class SchemaFilterModifier extends SqlModifier
{
    /**
     * Bit flags combined with | for setQualifyFlags.
     */
    public static final int NAME_FLAG = 1;
    public static final int SCHEMA_FLAG = 2;
    public static final int CATALOG_FLAG = 4;

    public static final int ALL_FLAGS = NAME_FLAG | SCHEMA_FLAG | CATALOG_FLAG;
    
    /**
     * Zero or negative disables truncation.
     */
    private int maxNameLength = -1;
    private int qualifyFlags = ALL_FLAGS;
    private String defaultCatalog = null;
    private String defaultSchema = null;
    
    public void setMaxNameLength(int maxNameLength) {
        this.maxNameLength = maxNameLength;
    }

    public void setQualifyFlags(int flags) {
        this.qualifyFlags = flags;
    }

    public void setDefaultCatalog(String catalog) {
        this.defaultCatalog = catalog;
    }

    public void setDefaultSchema(String schema) {
        this.defaultSchema = schema;
    }

    @Override
    protected SqlTable modifyTable(SqlTable table) throws Exception
    {
        if(clause == CLAUSE_TYPE.TABLE)
        {
            boolean madeChange = false;
            String outCatalog = null;
            String tableCatalog = table.getCatalog();
            // With the catalog flag cleared the catalog becomes null; with it set, a missing
            // catalog is taken from defaultCatalog, which may itself be null. The schema follows
            // the same rule.
            if((qualifyFlags & CATALOG_FLAG) > 0)
            {
                outCatalog = tableCatalog;
                if(outCatalog == null)
                    outCatalog = defaultCatalog;
            }

            String outSchema = null;
            String tableSchema = table.getSchema();
            if((qualifyFlags & SCHEMA_FLAG) > 0)
            {
                outSchema = tableSchema;
                if(outSchema == null)
                    outSchema = defaultSchema;
            }
            
            String tableName = table.getName();
            String outTableName = tableName;
            
            // Example: with maxNameLength 8, OrderDetails becomes OrderDet.
            if(maxNameLength > 0 && outTableName != null && outTableName.length() > maxNameLength)
                outTableName = outTableName.substring(0, maxNameLength);
            
            // Comparing against the original values means an unchanged table is returned as the
            // same object.
            if(!StringUtils3.equalsNullSafe(tableCatalog, outCatalog) ||
                    !StringUtils3.equalsNullSafe(tableSchema, outSchema) ||
                        !StringUtils3.equalsNullSafe(tableName, outTableName))
                madeChange = true;

            if(madeChange)
            {
                // Without an alias, the original table name becomes the alias; join, nested join,
                // query, table-valued function, cross apply and pivot are carried over.
                table = SqlTable.createBuilder(outCatalog, outSchema, outTableName)
                    .setAlias(table.hasAlias() ? table.getAlias() : tableName)
                    .setJoin(table.getJoin())
                    .setNestedJoin(table.getNestedJoin())
                    .setQuery(table.getQuery())
                    .setTableValueFunction(table.getTableValueFunction())
                    .setCrossApply(table.getCrossApply())
                    .setPivot(table.getPivot())
                    .build();
            }
        }

        return super.modifyTable(table);
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception
    {
        if(column instanceof SqlSubQueryColumn)
        {
            // The subquery is cloned before modify runs. The column is rebuilt around the clone
            // with the same alias only when modify returns true; otherwise the original column is
            // kept.
            SqlQueryStatement subQuery = (SqlQueryStatement)((SqlSubQueryExpression)column.getExpr()).getQuery().clone();
            if(modify(new SqlParser(subQuery)))
                column = new SqlSubQueryColumn(column.getAlias(), new SqlSubQueryExpression(subQuery));
        }

        return super.modifyColumn(column);
    }
}
