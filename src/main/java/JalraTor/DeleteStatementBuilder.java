/*
 * Specializes UpdateExecutor for DELETE statements. It rejects passthrough deletes when the
 * connection lacks capability 16, and it returns MODE_NONE for unconditional deletes when
 * SupportDeleteAll is on. It produces either a plain DELETE FROM table or a DELETE whose
 * sub-select reads key columns from a "#Temp" table. The base class's insert-named hooks are
 * reused to detect and build that delete-from-select case. Key columns are looked up once through
 * the ColumnLister provider and then cached on the instance.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

class DeleteStatementBuilder extends UpdateExecutor{

    public DeleteStatementBuilder(){
        // Reuses the inherited insertOptimization field to hold the delete optimization option
        // key.
        insertOptimization = DbOptions.DeleteOptimizationBehavior;
    }

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();

        // Throws only when passthrough checking is on, capability 16 is absent and the parser
        // holds a DELETE statement.
        if (checkPassthrough && !connection.hasCapability(16) && parser.getDelete() != null){
            throw createOperationException("DeleteStatement", "DELETE");
        }
    }

	@Override
	protected int chooseMode(IDataMetadata tableInfo, SqlStatement statement) throws Exception {
        // A delete with no criteria takes MODE_NONE only when SupportDeleteAll is set, since the
        // option defaults to false; otherwise the base class picks the mode.
        if (parser.getStatement().getCriteria() ==  null && connection.getBooleanOption(DbOptions.SupportDeleteAll,false)){
            return MODE_NONE;
        }else{
            return super.chooseMode(tableInfo, statement);
        }
	}
    
    @Override
    protected boolean isInsertFromSelect(){
        // The checks run in order, so a parser with no DELETE, or a DELETE without a sub-select,
        // gives false instead of a null dereference.
        return parser != null && parser.getDelete() != null && parser.getDelete().getSelect() != null;
    }

    @Override
    protected SqlTable getInsertTable(){
        if (parser != null && parser.getDelete() != null && parser.getDelete().getSelect() != null){
            return parser.getDelete().getSelect().getTable();
        }
        
        return null;
    }

    @Override
    protected String buildInsertSelectSql(SqlCollection<SqlColumn> columns, ColumnInfo[] idFields) throws Exception{
        //Specialized buildInsertSelectSql to handle the sub-select case
        SqlCollection selectColumns = new SqlCollection();
        // A non-empty alias wins over the column name; for example, an id field aliased "Key"
        // selects column "Key".
        for(ColumnInfo idField : idFields){
            selectColumns.add(new SqlGeneralColumn(StringUtils3.isNullOrEmpty(idField.getColumnAlias()) ? idField.getColumnName() : idField.getColumnAlias()));
        }

        SqlSelectStatement select = new SqlSelectStatement(null);
        // The sub-select reads a temp table in the same catalog and schema; for example, table
        // "Orders" gives "Orders#Temp".
        String tname = table.getName() + "#Temp";

        select.setTable(SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tname).build());
        select.setColumns(selectColumns);

        SqlDeleteStatement stmt = new SqlDeleteStatement(null);
        stmt.setTable(table);
        stmt.setSelect(select);

        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.setStatement(stmt);
        
        return builder.build();
    }

    @Override
    protected String buildUpdateStatementSql(SqlCollection<SqlColumn> columns) throws Exception{
        // The columns argument is not used; the result is always an unconditional DELETE FROM with
        // the table name rendered by SqlBuilder.
        String tname = SqlBuilder.createBuilder().buildTable(table);
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(tname);
        return sql.toString();
    }

    @Override
    protected boolean isBulkInsertMode(){
        // Bulk mode applies when BatchOperationMode equals "General" ignoring case, or when the
        // statement kind contains "BULK_DELETE".
        return StringUtils3.equalsIgnoreCase("General", connection.getStringOption(DbOptions.BatchOperationMode, null)) || StringUtils3.containsIgnoreCase(connection.getStatementKind(parser.getStatement()), "BULK_DELETE");
    }

    @Override
    protected int getNullValueType(){
        return super.getNullValueType();
    }

    private SqlCollection<SqlColumn> cachedColumns2;
    @Override
    protected SqlCollection<SqlColumn> getKeyColumns() throws Exception{
        // Filled on the first call from the metadata and parsed statement; later calls return the
        // same collection even if the parser has changed since.
        if (cachedColumns2 == null){
            cachedColumns2 = ((ColumnLister)provider.getByClass(ColumnLister.class)).listColumns(getMetadata(), getParser().getStatement());
        }

        return cachedColumns2;   
    }
}
