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
        // Uses the delete-specific option to choose how the operation is optimized.
        optimizationBehaviorOption = DbOptions.DeleteOptimizationBehavior;
    }

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();

        // In passthrough mode a DELETE is refused when capability 16 is not supported.
        if (passthrough && !options.supports(16) && parsedQuery.getDelete() != null){
            throw notSupportedError("DeleteStatement", "DELETE");
        }
    }

	@Override
	protected int chooseMode(IDataMetadata tableInfo, SqlStatement statement) throws Exception {
        // With no WHERE clause and SupportDeleteAll on, mode 0 is chosen without asking the base
        // class.
        if (parsedQuery.getStatement().getCriteria() ==  null && options.getBoolean(DbOptions.SupportDeleteAll,false)){
            return 0;
        }else{
            return super.chooseMode(tableInfo, statement);
        }
	}
    
    @Override
    protected boolean isInsertFromSelect(){
        // A DELETE that carries a sub-select is treated like an insert-from-select by the base
        // class.
        return parsedQuery != null && parsedQuery.getDelete() != null && parsedQuery.getDelete().getSelect() != null;
    }

    @Override
    protected SqlTable getInsertTable(){
        if (parsedQuery != null && parsedQuery.getDelete() != null && parsedQuery.getDelete().getSelect() != null){
            return parsedQuery.getDelete().getSelect().getTable();
        }
        
        return null;
    }

    @Override
    protected String buildInsertSelectSql(SqlCollection<SqlColumn> columns, ColumnInfo[] idFields) throws Exception{
        //Specialized buildInsertSelectSql to handle the sub-select case
        SqlCollection selectColumns = new SqlCollection();
        // Each id column is selected by its alias when set, otherwise by its name.
        for(ColumnInfo idField : idFields){
            selectColumns.add(new SqlGeneralColumn(StringUtils3.isNullOrEmpty(idField.getColumnAlias()) ? idField.getColumnName() : idField.getColumnAlias()));
        }

        SqlSelectStatement select = new SqlSelectStatement(null);
        // The sub-select reads from a table named after the target with "#Temp" added, in the same
        // catalog and schema.
        String tname = targetTable.getName() + "#Temp";

        select.setTable(SqlTable.createBuilder(targetTable.getCatalog(), targetTable.getSchema(), tname).build());
        select.setColumns(selectColumns);

        SqlDeleteStatement stmt = new SqlDeleteStatement(null);
        stmt.setTable(targetTable);
        stmt.setSelect(select);

        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.setStatement(stmt);
        
        return builder.build();
    }

    @Override
    protected String buildColumnInfos(SqlCollection<SqlColumn> columns) throws Exception{
        String tname = SqlBuilder.createBuilder().buildTable(targetTable);
        StringBuilder sql = new StringBuilder();
        // Always a bare DELETE FROM the target; the columns argument is not used.
        sql.append("DELETE FROM ").append(tname);
        return sql.toString();
    }

    @Override
    protected boolean isBulkInsertMode(){
        // Bulk mode applies when the batch mode option is "General" or the statement hints contain
        // BULK_DELETE, both ignoring case.
        return StringUtils3.equalsIgnoreCase("General", options.getString(DbOptions.BatchOperationMode)) || StringUtils3.containsIgnoreCase(options.getStatementHints(parsedQuery.getStatement()), "BULK_DELETE");
    }

    @Override
    protected int getNullValueType(){
        return nullValueType;
    }

    private SqlCollection<SqlColumn> cachedColumns2;
    @Override
    protected SqlCollection<SqlColumn> executeWithBatchManager() throws Exception{
        // The column list is fetched once per instance and reused by later calls.
        if (cachedColumns2 == null){
            cachedColumns2 = ((ColumnLister)services.getService(ColumnLister.class)).listColumns(getDataSource(), getQuery().getStatement());
        }

        return cachedColumns2;   
    }
}
