package cdata.sql;

import JalraTor.ConnectorException;

import java.util.Locale;

/**
 * Writes a statement tree back out as SQL text, quoting and limiting rows the way the build
 * options say. A dialect may write whole statements, single terms, subqueries, table aliases,
 * limits and DDL pieces of its own. Columns, table and criteria set on the builder stand in for
 * those of the statement without changing it.
 */
public class SqlBuilder implements Cloneable
{
	private static final RebuildOptions DEFAULT_OPTIONS = new RebuildOptions("\"%s\"", null, true, false, true, false, false);

	private final Dialect dialect;
	private RebuildOptions buildOptions;
	private SqlStatement statement;
	private SqlCollection<SqlColumn> columns;
	private SqlCollection<SqlColumnDefinition> createColumns;
	private SqlTable table;
	private SqlConditionNode criteria;
	private boolean criteriaSet;
	private SqlExpression limit;
	private SqlExpression offset;
	private boolean limitSet;

	public SqlBuilder(Dialect dialect)
	{
		this.dialect = dialect;
		RebuildOptions options = dialect == null ? null : dialect.getRebuildOptions();
		this.buildOptions = options == null ? DEFAULT_OPTIONS : options;
	}

	public static SqlBuilder createBuilder()
	{
		return new SqlBuilder(null);
	}

	public static SqlBuilder createBuilder(Dialect dialect)
	{
		return new SqlBuilder(dialect);
	}

	/**
	 * A builder for a named flavour of SQL: MySQL, Oracle, SQLite or SQL Server (SQL); any other
	 * name gets the standard options.
	 */
	public static SqlBuilder createBuilder(String dialectName)
	{
		String name = dialectName == null ? "" : dialectName.toUpperCase(Locale.ROOT);
		switch (name) {
			case "MYSQL":
				return new SqlBuilder(new MySQLDialect());
			case "ORACLE":
				return new SqlBuilder(new OracleDialect());
			default:
				SqlBuilder builder = new SqlBuilder(null);
				if (name.equals("SQLITE"))
					builder.setBuildOptions(RebuildOptions.SQLite);
				else if (name.equals("SQL") || name.equals("SQLSERVER"))
					builder.setBuildOptions(RebuildOptions.SQL);
				return builder;
		}
	}

	public Dialect GetDialectProcessor()
	{
		return dialect;
	}

	/**
	 * The name of the SQL flavour the builder writes.
	 */
	public String getDialect()
	{
		return "SQL";
	}

	@Override
	public SqlBuilder clone()
	{
		try {
			return (SqlBuilder) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public RebuildOptions getBuildOptions()
	{
		return buildOptions;
	}

	public void setBuildOptions(RebuildOptions buildOptions)
	{
		this.buildOptions = buildOptions == null ? DEFAULT_OPTIONS : buildOptions;
	}

	public void setStatement(SqlStatement statement)
	{
		this.statement = statement;
	}

	public void setUpdateStatement(SqlUpdateStatement statement)
	{
		setStatement(statement);
	}

	public void setCreateStatement(SqlCreateTableStatement statement)
	{
		setStatement(statement);
	}

	public void setColumns(SqlCollection<? extends SqlColumn> columns)
	{
		@SuppressWarnings("unchecked")
		SqlCollection<SqlColumn> list = (SqlCollection<SqlColumn>) columns;
		this.columns = list;
	}

	public void setUpdateColumns(SqlCollection<SqlColumn> columns)
	{
		setColumns(columns);
	}

	public void setCreateColumns(SqlCollection<SqlColumnDefinition> createColumns)
	{
		this.createColumns = createColumns;
	}

	public void setTable(SqlTable table)
	{
		this.table = table;
	}

	/**
	 * Replaces the criteria of the statement; null writes no WHERE clause.
	 */
	public void setCriteria(SqlConditionNode criteria)
	{
		this.criteria = criteria;
		this.criteriaSet = true;
	}

	public void setLimitOrTop(SqlExpression limit, SqlExpression offset)
	{
		this.limit = limit;
		this.offset = offset;
		this.limitSet = true;
	}

	public String build() throws Exception
	{
		if (statement == null)
			throw new ConnectorException("SqlBuilder", "There is no statement to build.");
		return buildStatement(statement, true);
	}

	public String build(SqlStatement statement) throws Exception
	{
		setStatement(statement);
		return build();
	}

	private SqlCollection<SqlColumn> columnsOf(SqlStatement stmt, boolean top)
	{
		return top && columns != null ? columns : stmt.getColumns();
	}

	private SqlTable tableOf(SqlStatement stmt, boolean top)
	{
		return top && table != null ? table : stmt.getTable();
	}

	private SqlConditionNode criteriaOf(SqlStatement stmt, boolean top)
	{
		return top && criteriaSet ? criteria : stmt.getCriteria();
	}

	private String buildStatement(SqlStatement stmt, boolean top) throws Exception
	{
		if (dialect != null && !(top && hasOverrides())) {
			String own = dialect.build(stmt);
			if (own != null)
				return own;
		}
		StringBuilder sb = new StringBuilder();
		if (stmt.getWithClause() != null && !stmt.getWithClause().isEmpty())
			sb.append(buildWith(stmt.getWithClause())).append(' ');
		if (stmt instanceof SqlSelectStatement)
			sb.append(buildSelect((SqlSelectStatement) stmt, top));
		else if (stmt instanceof SqlSelectUnionStatement)
			sb.append(buildUnion((SqlSelectUnionStatement) stmt, top));
		else if (stmt instanceof SqlSelectIntoStatement)
			sb.append(buildSelectInto((SqlSelectIntoStatement) stmt));
		else if (stmt instanceof SqlXsertStatement)
			sb.append(buildXsert((SqlXsertStatement) stmt, top));
		else if (stmt instanceof SqlUpdateStatement)
			sb.append(buildUpdate((SqlUpdateStatement) stmt, top));
		else if (stmt instanceof SqlDeleteStatement)
			sb.append("DELETE FROM ").append(buildTable(tableOf(stmt, top))).append(buildWhere(criteriaOf(stmt, top)));
		else if (stmt instanceof SqlCreateTableStatement)
			sb.append(buildCreateTable((SqlCreateTableStatement) stmt, top));
		else if (stmt instanceof SqlDropStatement)
			sb.append(buildDrop((SqlDropStatement) stmt, top));
		else if (stmt instanceof SqlAlterTableStatement)
			sb.append(buildAlterTable((SqlAlterTableStatement) stmt, top));
		else if (stmt instanceof SqlCreateViewStatement)
			sb.append(buildCreateView((SqlCreateViewStatement) stmt, top));
		else if (stmt instanceof SqlExecStatement)
			sb.append(buildExec((SqlExecStatement) stmt, top));
		else if (stmt instanceof SqlCallSPStatement)
			sb.append(buildCall((SqlCallSPStatement) stmt, top));
		else if (stmt instanceof SqlPassThroughStatement)
			sb.append(((SqlPassThroughStatement) stmt).getSqlText());
		else if (stmt instanceof SqlGetDeletedStatement)
			sb.append("GETDELETED FROM ").append(buildTable(tableOf(stmt, top))).append(buildWhere(criteriaOf(stmt, top)));
		else if (stmt instanceof SqlCacheStatement)
			sb.append(buildCache((SqlCacheStatement) stmt, top));
		else
			throw new ConnectorException("SqlBuilder", "Cannot build SQL for a statement of type " + stmt.getClass().getSimpleName() + ".");
		return sb.toString();
	}

	private boolean hasOverrides()
	{
		return columns != null || table != null || criteriaSet || limitSet || createColumns != null;
	}

	private String buildWith(SqlCollection<SqlCommonTableExpression> ctes) throws Exception
	{
		StringBuilder sb = new StringBuilder("WITH ");
		for (int i = 0; i < ctes.size(); i++) {
			SqlCommonTableExpression cte = ctes.get(i);
			if (i > 0)
				sb.append(", ");
			sb.append(quote(cte.getName()));
			if (cte.getColumnNames() != null) {
				sb.append(" (");
				for (int j = 0; j < cte.getColumnNames().size(); j++)
					sb.append(j > 0 ? ", " : "").append(quote(cte.getColumnNames().get(j)));
				sb.append(')');
			}
			sb.append(" AS (").append(buildStatement(cte.getQuery(), false)).append(')');
		}
		return sb.toString();
	}

	private String buildSelect(SqlSelectStatement select, boolean top) throws Exception
	{
		SqlExpression limitExpr = top && limitSet ? limit : select.getLimitExpr();
		SqlExpression offsetExpr = top && limitSet ? offset : select.getOffsetExpr();
		StringBuilder sb = new StringBuilder("SELECT ");
		if (select.isDistinct())
			sb.append("DISTINCT ");
		if (limitExpr != null && buildOptions.getUseTop()) {
			String own = dialect == null ? null : dialect.buildLimitOffset(limitExpr, offsetExpr);
			sb.append(own != null ? own : "TOP " + buildExpr(limitExpr)).append(' ');
		}
		sb.append(buildColumns(columnsOf(select, top)));
		if (select.getIntoTable() != null)
			sb.append(" INTO ").append(buildTable(select.getIntoTable()));
		SqlTable from = tableOf(select, top);
		if (from != null) {
			sb.append(" FROM ");
			if (top && table != null) {
				sb.append(buildTable(from));
			} else {
				for (int i = 0; i < select.getTables().size(); i++)
					sb.append(i > 0 ? ", " : "").append(buildTable(select.getTables().get(i)));
			}
		}
		sb.append(buildWhere(criteriaOf(select, top)));
		if (!select.getGroupBy().isEmpty())
			sb.append(select.getEachGroupBy() ? " GROUP EACH BY " : " GROUP BY ").append(buildGroupBy(select.getGroupBy()));
		if (select.getHavingClause() != null)
			sb.append(" HAVING ").append(buildExpr(select.getHavingClause()));
		sb.append(buildQueryTail(select, limitExpr, offsetExpr));
		if (select.getOption() != null)
			sb.append(" OPTION ").append(select.getOption());
		return sb.toString();
	}

	private String buildQueryTail(SqlQueryStatement query, SqlExpression limitExpr, SqlExpression offsetExpr) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		if (query.getOrderBy() != null && !query.getOrderBy().isEmpty())
			sb.append(" ORDER BY ").append(buildOrderBy(query.getOrderBy()));
		if (buildOptions.getUseTop())
			return sb.toString();
		if (buildOptions.getUseLimit()) {
			if (limitExpr != null)
				sb.append(" LIMIT ").append(buildExpr(limitExpr));
			if (offsetExpr != null && buildOptions.getUseOffset())
				sb.append(" OFFSET ").append(buildExpr(offsetExpr));
		} else if (limitExpr != null || offsetExpr != null) {
			String own = dialect == null ? null : dialect.buildLimitOffset(limitExpr, offsetExpr);
			if (own != null) {
				sb.append(' ').append(own);
			} else {
				sb.append(" OFFSET ").append(offsetExpr == null ? "0" : buildExpr(offsetExpr)).append(" ROWS");
				if (limitExpr != null)
					sb.append(" FETCH NEXT ").append(buildExpr(limitExpr)).append(" ROWS ONLY");
			}
		}
		return sb.toString();
	}

	private String buildUnion(SqlSelectUnionStatement union, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append(unionOperand(union.getLeft()));
		switch (union.getUnionType()) {
			case UNION_ALL: sb.append(" UNION ALL "); break;
			case EXCEPT: sb.append(" EXCEPT "); break;
			case INTERSECT: sb.append(" INTERSECT "); break;
			default: sb.append(" UNION "); break;
		}
		sb.append(unionOperand(union.getRight()));
		SqlExpression limitExpr = top && limitSet ? limit : union.getLimitExpr();
		SqlExpression offsetExpr = top && limitSet ? offset : union.getOffsetExpr();
		if (buildOptions.getUseTop() && (limitExpr != null || offsetExpr != null)) {
			String own = dialect == null ? null : dialect.buildLimitOffset(limitExpr, offsetExpr);
			return "SELECT " + (own != null ? own : "TOP " + buildExpr(limitExpr)) + " * FROM (" + sb + ") "
				+ quote("u") + buildQueryTail(union, null, null);
		}
		return sb.append(buildQueryTail(union, limitExpr, offsetExpr)).toString();
	}

	private String unionOperand(SqlQueryStatement query) throws Exception
	{
		String text = buildStatement(query, false);
		boolean own = !query.getOrderBy().isEmpty() || query.getLimitExpr() != null || query.getOffsetExpr() != null
			|| query instanceof SqlSelectUnionStatement;
		return own ? "(" + text + ")" : text;
	}

	private String buildSelectInto(SqlSelectIntoStatement into) throws Exception
	{
		return buildStatement(into.getSelect(), false);
	}

	private String buildXsert(SqlXsertStatement xsert, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder(xsert.getKeyword()).append(" INTO ").append(buildTable(tableOf(xsert, top)));
		SqlCollection<SqlColumn> cols = columnsOf(xsert, top);
		if (!cols.isEmpty()) {
			sb.append(" (");
			for (int i = 0; i < cols.size(); i++)
				sb.append(i > 0 ? ", " : "").append(quote(cols.get(i).getColumnName()));
			sb.append(')');
		}
		if (xsert.getSelect() != null)
			return sb.append(' ').append(buildStatement(xsert.getSelect(), false)).toString();
		sb.append(" VALUES ");
		boolean valuesOnColumns = !cols.isEmpty() && cols.get(0).getValueExpr() != null;
		if (valuesOnColumns || xsert.getValues().isEmpty()) {
			sb.append('(');
			for (int i = 0; i < cols.size(); i++)
				sb.append(i > 0 ? ", " : "").append(buildExpr(cols.get(i).getValueExpr()));
			return sb.append(')').toString();
		}
		for (int r = 0; r < xsert.getValues().size(); r++) {
			SqlExpression[] row = xsert.getValues().get(r);
			sb.append(r > 0 ? ", (" : "(");
			for (int i = 0; i < row.length; i++)
				sb.append(i > 0 ? ", " : "").append(buildExpr(row[i]));
			sb.append(')');
		}
		return sb.toString();
	}

	private String buildUpdate(SqlUpdateStatement update, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder("UPDATE ").append(buildTable(tableOf(update, top))).append(" SET ");
		SqlCollection<SqlColumn> cols = columnsOf(update, top);
		if (update.getSelect() != null) {
			sb.append('(');
			for (int i = 0; i < cols.size(); i++)
				sb.append(i > 0 ? ", " : "").append(quote(cols.get(i).getColumnName()));
			sb.append(") = (").append(buildStatement(update.getSelect(), false)).append(')');
		} else {
			for (int i = 0; i < cols.size(); i++) {
				SqlColumn column = cols.get(i);
				sb.append(i > 0 ? ", " : "").append(quote(column.getColumnName())).append(" = ").append(buildExpr(column.getValueExpr()));
			}
			if (update.getFromClause() != null && !update.getFromClause().isEmpty()) {
				sb.append(" FROM ");
				for (int i = 0; i < update.getFromClause().size(); i++)
					sb.append(i > 0 ? ", " : "").append(buildTable(update.getFromClause().get(i)));
			}
		}
		return sb.append(buildWhere(criteriaOf(update, top))).toString();
	}

	private String buildCreateTable(SqlCreateTableStatement create, boolean top) throws Exception
	{
		SqlCollection<SqlColumnDefinition> definitions = top && createColumns != null ? createColumns : create.getColumnDefinitions();
		StringBuilder sb = new StringBuilder("CREATE ");
		if (create.getTableType() != null)
			sb.append(create.getTableType()).append(' ');
		sb.append("TABLE ");
		if (create.getCreateIfNotExists())
			sb.append("IF NOT EXISTS ");
		sb.append(buildTable(tableOf(create, top))).append(" (");
		for (int i = 0; i < definitions.size(); i++)
			sb.append(i > 0 ? ", " : "").append(buildColumnDefinition(definitions.get(i)));
		String constraint = dialect == null ? null : dialect.buildTableConstraint(definitions);
		if (constraint == null) {
			StringBuilder keys = new StringBuilder();
			for (SqlColumnDefinition definition : definitions) {
				if (definition.IsKey)
					keys.append(keys.length() > 0 ? ", " : "").append(quote(definition.ColumnName));
			}
			if (keys.length() > 0)
				constraint = "PRIMARY KEY (" + keys + ")";
		}
		if (constraint != null && !constraint.trim().isEmpty())
			sb.append(", ").append(constraint.trim());
		sb.append(')');
		if (create.getCommitType() != null && !create.getCommitType().isEmpty())
			sb.append(" ON COMMIT ").append(create.getCommitType());
		return sb.toString();
	}

	private String buildColumnDefinition(SqlColumnDefinition definition) throws Exception
	{
		String own = dialect == null ? null : dialect.buildColumnDefinition(definition);
		return own != null ? own : DialectUtilities.buildColumnDefinition(definition, buildOptions);
	}

	private String buildDrop(SqlDropStatement drop, boolean top) throws Exception
	{
		String type = drop.dropTargetType().replace("LOCAL ", "");
		return "DROP " + type + (drop.hasIfExists() ? " IF EXISTS " : " ") + buildTable(tableOf(drop, top));
	}

	private String buildAlterTable(SqlAlterTableStatement alter, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder("ALTER TABLE ");
		if (alter.hasIfExists())
			sb.append("IF EXISTS ");
		sb.append(buildTable(tableOf(alter, top)));
		AlterTableAction action = alter.getAlterTableAction();
		String own = dialect == null ? null : dialect.buildAlterAction(action);
		if (own != null)
			return sb.append(own.startsWith(" ") ? own : " " + own).toString();
		SqlCollection<SqlColumnDefinition> definitions = action.getColumnDefinitions();
		switch (action.getAlterOption()) {
			case ADD_COLUMN:
				for (int i = 0; i < definitions.size(); i++)
					sb.append(i > 0 ? "," : "").append(action.hasColumnKeyword() ? " ADD COLUMN " : " ADD ").append(buildColumnDefinition(definitions.get(i)));
				break;
			case DROP_COLUMN:
				for (int i = 0; i < definitions.size(); i++) {
					sb.append(i > 0 ? "," : "").append(" DROP COLUMN ");
					if (action.hasIfExistsForColumn())
						sb.append("IF EXISTS ");
					sb.append(quote(definitions.get(i).ColumnName));
				}
				break;
			case ALTER_COLUMN:
				sb.append(" ALTER COLUMN ").append(buildColumnDefinition(definitions.get(0)));
				break;
			case RENAME_TABLE:
				sb.append(" RENAME TO ").append(buildTable(((ReNameTableAction) action).getNameToTable()));
				break;
			case RENAME_COLUMN:
				ReNameColumnAction rename = (ReNameColumnAction) action;
				sb.append(" RENAME COLUMN ").append(quote(rename.getSrcColumn().getColumnName())).append(" TO ")
					.append(quote(rename.getNameToColumn().getColumnName()));
				break;
			default:
				throw new ConnectorException("SqlBuilder", "Cannot build the ALTER TABLE action " + action.getAlterOption() + ".");
		}
		return sb.toString();
	}

	private String buildCreateView(SqlCreateViewStatement view, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder("CREATE ");
		if (view.isLocalView())
			sb.append("LOCAL ");
		sb.append("VIEW ").append(buildTable(tableOf(view, top)));
		SqlCollection<SqlColumn> cols = columnsOf(view, top);
		if (cols != null && !cols.isEmpty()) {
			sb.append(" (");
			for (int i = 0; i < cols.size(); i++)
				sb.append(i > 0 ? ", " : "").append(quote(cols.get(i).getColumnName()));
			sb.append(')');
		}
		return sb.append(" AS ").append(buildStatement(view.getViewQuery(), false)).toString();
	}

	private String buildExec(SqlExecStatement exec, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder("EXEC ").append(buildTableName(tableOf(exec, top)));
		SqlCollection<SqlColumn> arguments = columnsOf(exec, top);
		for (int i = 0; i < arguments.size(); i++) {
			SqlColumn argument = arguments.get(i);
			sb.append(i > 0 ? ", " : " ");
			if (argument.getColumnName() != null && !argument.getColumnName().isEmpty())
				sb.append(argument.getColumnName()).append(" = ");
			sb.append(buildExpr(argument.getValueExpr()));
		}
		return sb.toString();
	}

	private String buildCall(SqlCallSPStatement call, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		if (call.isEscaped())
			sb.append('{');
		if (call.getReturnParameter() != null)
			sb.append(buildExpr(call.getReturnParameter())).append(" = ");
		sb.append("CALL ").append(buildTableName(tableOf(call, top))).append('(');
		SqlCollection<SqlValueExpression> arguments = call.getParameterList();
		for (int i = 0; i < arguments.size(); i++)
			sb.append(i > 0 ? ", " : "").append(buildExpr(arguments.get(i)));
		sb.append(')');
		if (call.isEscaped())
			sb.append('}');
		return sb.toString();
	}

	private String buildCache(SqlCacheStatement cache, boolean top) throws Exception
	{
		StringBuilder sb = new StringBuilder("CACHE");
		if (tableOf(cache, top) != null)
			sb.append(' ').append(buildTable(tableOf(cache, top)));
		for (int i = 0; i < cache.getOptions().size(); i++) {
			SqlCacheOption option = cache.getOptions().get(i);
			sb.append(i == 0 ? " WITH " : ", ").append(option.getOpName()).append(" = ").append(buildExpr(option.getOpValue()));
		}
		if (cache.getCacheStatement() != null)
			sb.append(' ').append(buildStatement(cache.getCacheStatement(), false));
		return sb.toString();
	}

	private String buildWhere(SqlConditionNode condition) throws Exception
	{
		return condition == null ? "" : " WHERE " + buildExpr(condition);
	}

	// ---- pieces ----

	private String quote(String name)
	{
		return buildOptions.quoteIdentifier(name);
	}

	/**
	 * The qualified name of a table, each part quoted.
	 */
	private String buildTableName(SqlTable table)
	{
		StringBuilder sb = new StringBuilder();
		String[] parts = table.getParts();
		for (int i = parts.length - 1; i >= 3; i--) {
			if (parts[i] != null)
				sb.append(quote(parts[i])).append('.');
		}
		for (int i = 0; i < 3; i++) {
			if (parts[i] != null && !parts[i].isEmpty()) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '.')
					sb.append('.');
				sb.append(quote(parts[i]));
			} else if (i == 1 && parts[0] != null && !parts[0].isEmpty()) {
				sb.append('.');
			}
		}
		return sb.toString();
	}

	/**
	 * A table reference with its alias, joins and CROSS APPLY.
	 */
	public String buildTable(SqlTable table) throws Exception
	{
		StringBuilder sb = new StringBuilder(buildTableReference(table));
		appendJoins(sb, table);
		if (table.hasCrossApply())
			sb.append(buildCrossApply(table.getCrossApply()));
		return sb.toString();
	}

	private String buildTableReference(SqlTable table) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		if (table.isNestedQueryTable()) {
			sb.append('(').append(buildSubQuery(table.getQuery())).append(')');
		} else if (table.isNestedJoinTable()) {
			sb.append('(').append(buildTable(table.getNestedJoin())).append(')');
		} else if (table.isFunctionValueTable()) {
			return buildTableValueFunction(table.getTableValueFunction());
		} else {
			sb.append(buildTableName(table));
		}
		if (table.hasAlias() && !(table.isSourceTable() && table.getAlias().equals(table.getName()))) {
			String own = dialect == null ? null : dialect.buildTableAlias(table);
			sb.append(own != null ? own : " " + quote(table.getAlias()));
		}
		if (table.getPivot() != null)
			sb.append(buildPivot(table.getPivot()));
		return sb.toString();
	}

	/**
	 * Writes the chain of joins that follows a table: each joined table, its ON condition, then
	 * the joins that follow it in turn.
	 */
	private void appendJoins(StringBuilder sb, SqlTable table) throws Exception
	{
		if (table.hasJoin()) {
			SqlJoin join = table.getJoin();
			switch (join.getJoinType()) {
				case COMMA: sb.append(", "); break;
				case LEFT: sb.append(join.hasOuter() ? " LEFT OUTER JOIN " : " LEFT JOIN "); break;
				case RIGHT: sb.append(join.hasOuter() ? " RIGHT OUTER JOIN " : " RIGHT JOIN "); break;
				case FULL: sb.append(join.hasOuter() ? " FULL OUTER JOIN " : " FULL JOIN "); break;
				case CROSS: sb.append(" CROSS JOIN "); break;
				case NATURAL: sb.append(" NATURAL JOIN "); break;
				case LEFT_SEMI: sb.append(" LEFT SEMI JOIN "); break;
				case LEFT_ANTI: sb.append(" LEFT ANTI JOIN "); break;
				default: sb.append(join.isEach() ? " INNER JOIN EACH " : " INNER JOIN "); break;
			}
			sb.append(buildTableReference(join.getTable()));
			if (join.getCondition() != null)
				sb.append(" ON ").append(buildExpr(join.getCondition()));
			appendJoins(sb, join.getTable());
		}
	}

	public String buildCrossApply(SqlCrossApply crossApply) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (SqlCrossApply apply = crossApply; apply != null; apply = apply.getCrossApply()) {
			sb.append(" CROSS APPLY ").append(buildExpr(apply.getTableValuedFunction()));
			if (apply.getAlias() != null)
				sb.append(" AS ").append(quote(apply.getAlias()));
			if (!apply.getColumnDefinitions().isEmpty()) {
				sb.append(" WITH (");
				for (int i = 0; i < apply.getColumnDefinitions().size(); i++)
					sb.append(i > 0 ? ", " : "").append(buildColumnDefinition(apply.getColumnDefinitions().get(i)));
				sb.append(')');
			}
		}
		return sb.toString();
	}

	public String buildTableValueFunction(SqlTableValues values) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		boolean rows = "VALUES".equalsIgnoreCase(values.getName());
		sb.append(rows ? "(VALUES " : values.getName() + "(");
		for (int i = 0; i < values.getValues().size(); i++)
			sb.append(i > 0 ? ", " : "").append(buildExpr(values.getValues().get(i)));
		sb.append(')');
		if (values.getAlias() != null)
			sb.append(' ').append(quote(values.getAlias()));
		if (values.getColumns() != null) {
			sb.append(" (");
			for (int i = 0; i < values.getColumns().size(); i++)
				sb.append(i > 0 ? ", " : "").append(buildExpr(values.getColumns().get(i)));
			sb.append(')');
		}
		return sb.toString();
	}

	private String buildPivot(SqlPIVOT pivot) throws Exception
	{
		StringBuilder sb = new StringBuilder(pivot.getType() == PIVOTType.PIVOT ? " PIVOT (" : " UNPIVOT (");
		sb.append(buildExpr(pivot.getValueColumn())).append(" FOR ").append(buildExpr(pivot.getPivotColumn())).append(" IN (");
		SqlExpression[] list = pivot.getColumnList();
		for (int i = 0; i < list.length; i++)
			sb.append(i > 0 ? ", " : "").append(buildSelectItem(list[i]));
		sb.append("))");
		if (pivot.getAlias() != null)
			sb.append(' ').append(quote(pivot.getAlias()));
		return sb.toString();
	}

	private String buildSubQuery(SqlQueryStatement query) throws Exception
	{
		String own = dialect == null ? null : dialect.buildSubQuery(query);
		return own != null ? own : buildStatement(query, false);
	}

	/**
	 * The items of a select list, each with its alias.
	 */
	public String buildColumns(SqlCollection<? extends SqlExpression> columns) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.size(); i++)
			sb.append(i > 0 ? ", " : "").append(buildSelectItem(columns.get(i)));
		return sb.toString();
	}

	private String buildSelectItem(SqlExpression expr) throws Exception
	{
		String text = buildExpr(expr);
		if (expr instanceof SqlColumn && ((SqlColumn) expr).hasAlias() && ((SqlColumn) expr).getAlias() != null
				&& !(expr instanceof SqlWildcardColumn))
			text += " AS " + quote(((SqlColumn) expr).getAlias());
		return text;
	}

	public String buildOrderBy(SqlCollection<SqlOrderSpec> orderBy) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < orderBy.size(); i++) {
			SqlOrderSpec spec = orderBy.get(i);
			sb.append(i > 0 ? ", " : "").append(buildExpr(spec.getExpr()));
			if (spec.getOrder() == SortOrder.Desc)
				sb.append(" DESC");
			if (spec.hasNulls())
				sb.append(spec.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
		}
		return sb.toString();
	}

	public String buildGroupBy(SqlCollection<SqlExpression> groupBy) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < groupBy.size(); i++)
			sb.append(i > 0 ? ", " : "").append(buildExpr(groupBy.get(i)));
		return sb.toString();
	}

	public String buildCriteria(SqlConditionNode criteria) throws Exception
	{
		return criteria == null ? "" : buildExpr(criteria);
	}

	/**
	 * One expression; the dialect writes the terms it knows.
	 */
	public String buildExpr(SqlExpression expr) throws Exception
	{
		if (expr == null)
			return "NULL";
		if (dialect != null) {
			String own = dialect.writeTerm(expr);
			if (own != null)
				return own;
		}
		if (expr instanceof SqlValueExpression)
			return buildValue((SqlValueExpression) expr);
		if (expr instanceof SqlLiteralExpression)
			return ((SqlLiteralExpression) expr).getLiteralValue();
		if (expr instanceof SqlWildcardColumn) {
			SqlTable qualifier = ((SqlWildcardColumn) expr).getTable();
			return qualifier == null ? "*" : buildTableName(qualifier) + ".*";
		}
		if (expr instanceof SqlFormulaColumn)
			return buildFormula((SqlFormulaColumn) expr);
		if (expr instanceof SqlConstantColumn || expr instanceof SqlOperationColumn || expr instanceof SqlSubQueryColumn)
			return buildExpr(((SqlColumn) expr).getExpr());
		if (expr instanceof SqlColumn) {
			SqlColumn column = (SqlColumn) expr;
			String name = "*".equals(column.getColumnName()) ? "*" : quote(column.getColumnName());
			return column.getTable() == null ? name : (column.getTable().hasAlias() ? quote(column.getTable().getAlias()) : buildTableName(column.getTable())) + "." + name;
		}
		if (expr instanceof SqlOperationExpression) {
			SqlOperationExpression operation = (SqlOperationExpression) expr;
			return operand(operation.getLeft()) + " " + operation.getOperatorAsString() + " " + operand(operation.getRight());
		}
		if (expr instanceof SqlExpressionList) {
			StringBuilder sb = new StringBuilder("(");
			SqlExpression[] list = ((SqlExpressionList) expr).getExprList();
			for (int i = 0; i < list.length; i++)
				sb.append(i > 0 ? ", " : "").append(buildExpr(list[i]));
			return sb.append(')').toString();
		}
		if (expr instanceof SqlSubQueryExpression)
			return "(" + buildSubQuery(((SqlSubQueryExpression) expr).getQuery()) + ")";
		if (expr instanceof SqlIntervalExpression) {
			SqlIntervalExpression interval = (SqlIntervalExpression) expr;
			return "INTERVAL " + (interval.getSign() == null ? "" : interval.getSign()) + buildExpr(interval.getIvValue()) + " "
				+ interval.getStartField() + (interval.getEndField() == null ? "" : " TO " + interval.getEndField());
		}
		if (expr instanceof SqlCondition) {
			SqlCondition condition = (SqlCondition) expr;
			String op = condition.getLogicOp() == SqlLogicalOperator.Or ? " OR " : " AND ";
			return logicOperand(condition.getLeft(), condition.getLogicOp()) + op + logicOperand(condition.getRight(), condition.getLogicOp());
		}
		if (expr instanceof SqlConditionNot)
			return "NOT (" + buildExpr(((SqlConditionNot) expr).getCondition()) + ")";
		if (expr instanceof SqlConditionExists)
			return "EXISTS (" + buildSubQuery(((SqlConditionExists) expr).getSubQuery()) + ")";
		if (expr instanceof SqlConditionInSelect) {
			SqlConditionInSelect in = (SqlConditionInSelect) expr;
			String op;
			if (in.getOperator() == ComparisonType.IN)
				op = " IN ";
			else if (in.getOperator() == ComparisonType.NOT_IN)
				op = " NOT IN ";
			else
				op = " " + SqlCriteria.operatorText(in.getOperator(), null) + (in.isAll() ? " ALL " : " ANY ");
			return buildExpr(in.getLeft()) + op + "(" + buildSubQuery(in.getRightQuery()) + ")";
		}
		if (expr instanceof SqlCriteria)
			return buildComparison((SqlCriteria) expr);
		throw new ConnectorException("SqlBuilder", "Cannot build SQL for an expression of type " + expr.getClass().getSimpleName() + ".");
	}

	private String buildValue(SqlValueExpression value)
	{
		if (value.isParameter()) {
			if (buildOptions.getResolveParameterValues() && value.isEvaluatable())
				return SqlTokenizer.Quote(value.evaluate(), buildOptions);
			return value.getValueAsNamedParameter(buildOptions);
		}
		return SqlTokenizer.Quote(value.evaluate(), buildOptions);
	}

	private String operand(SqlExpression expr) throws Exception
	{
		String text = buildExpr(expr);
		return expr instanceof SqlOperationExpression || expr instanceof SqlOperationColumn || expr instanceof SqlConditionNode ? "(" + text + ")" : text;
	}

	private String logicOperand(SqlExpression expr, SqlLogicalOperator op) throws Exception
	{
		String text = buildExpr(expr);
		boolean group = expr instanceof SqlCondition && ((SqlCondition) expr).getLogicOp() != op;
		return group ? "(" + text + ")" : text;
	}

	private String buildComparison(SqlCriteria criteria) throws Exception
	{
		switch (criteria.getOperator()) {
			case TRUE:
				return "1 = 1";
			case FALSE:
				return "1 = 0";
			default:
				break;
		}
		if ("PREDICT TRUE".equals(criteria.getCustomOp()))
			return buildExpr(criteria.getLeft());
		String left = operand(criteria.getLeft());
		String op = criteria.getOperatorAsString();
		if (criteria.getRight() == null)
			return left + " " + op;
		String right = criteria.getRight() instanceof SqlExpressionList || criteria.getRight() instanceof SqlSubQueryExpression
			? buildExpr(criteria.getRight()) : operand(criteria.getRight());
		if ((criteria.getOperator() == ComparisonType.IN || criteria.getOperator() == ComparisonType.NOT_IN) && !right.startsWith("("))
			right = "(" + right + ")";
		String text = left + " " + op + " " + right;
		if (criteria.getEscape() != null)
			text += " ESCAPE " + buildExpr(criteria.getEscape());
		return text;
	}

	private String buildFormula(SqlFormulaColumn formula) throws Exception
	{
		String name = formula.getColumnName();
		SqlCollection<SqlExpression> args = formula.getParameters();
		String upper = name == null ? "" : name.toUpperCase(Locale.ROOT);
		if ("CASE".equals(upper)) {
			StringBuilder sb = new StringBuilder("CASE");
			SqlExpression operand = args.get(0);
			if (operand != null)
				sb.append(' ').append(buildExpr(operand));
			int i = 1;
			for (; i + 1 < args.size(); i += 2)
				sb.append(" WHEN ").append(buildExpr(args.get(i))).append(" THEN ").append(buildExpr(args.get(i + 1)));
			if (i < args.size())
				sb.append(" ELSE ").append(buildExpr(args.get(i)));
			return sb.append(" END").toString();
		}
		if (("CAST".equals(upper) || "TRY_CAST".equals(upper)) && args.size() >= 2 && args.size() <= 4) {
			String sizes = args.size() == 2 ? "" : "(" + buildExpr(args.get(2)) + (args.size() == 4 ? "," + buildExpr(args.get(3)) : "") + ")";
			return name + "(" + buildExpr(args.get(0)) + " AS " + args.get(1).evaluate().getValueAsString("") + sizes + ")";
		}
		if ("DISTINCT".equals(upper) && args.size() == 1)
			return "DISTINCT " + buildExpr(args.get(0));
		if ("NEGATE".equals(upper) && args.size() == 1)
			return DialectUtilities.buildNegateColumn(formula, this);
		if ("PREDICT".equals(upper) && args.size() == 1)
			return buildExpr(args.get(0));
		StringBuilder sb = new StringBuilder();
		if (formula.getSchema() != null)
			sb.append(quote(formula.getSchema())).append('.');
		sb.append(name).append('(');
		for (int i = 0; i < args.size(); i++)
			sb.append(i == 0 ? "" : i == 1 && "EXTRACT".equals(upper) && args.get(0) instanceof SqlLiteralExpression ? " FROM " : ", ").append(buildExpr(args.get(i)));
		sb.append(')');
		if (upper.startsWith("FN "))
			sb.insert(0, '{').append('}');
		if (formula instanceof SqlAnalyticFormulaColumn && ((SqlAnalyticFormulaColumn) formula).getNullPolicy() != null)
			sb.append(' ').append(((SqlAnalyticFormulaColumn) formula).getNullPolicy());
		if (formula.getOverClause() != null)
			sb.append(" OVER (").append(buildOver(formula.getOverClause())).append(')');
		return sb.toString();
	}

	private String buildOver(SqlOverClause over) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		if (over.getPartitionClause() != null && !over.getPartitionClause().isEmpty())
			sb.append("PARTITION BY ").append(buildGroupBy(over.getPartitionClause()));
		if (over.getOrderClause() != null && !over.getOrderClause().isEmpty())
			sb.append(sb.length() > 0 ? " " : "").append("ORDER BY ").append(buildOrderBy(over.getOrderClause()));
		SqlWindowFrame frame = over.getFrameClause();
		if (frame != null) {
			sb.append(sb.length() > 0 ? " " : "").append(frame.getType().name());
			if (frame.getEnd() != null)
				sb.append(" BETWEEN ").append(buildFrameBound(frame.getStart())).append(" AND ").append(buildFrameBound(frame.getEnd()));
			else
				sb.append(' ').append(buildFrameBound(frame.getStart()));
		}
		return sb.toString();
	}

	private String buildFrameBound(WinFrameOption bound) throws Exception
	{
		switch (bound.getType()) {
			case UNBOUNDED_PRECEDING: return "UNBOUNDED PRECEDING";
			case UNBOUNDED_FOLLOWING: return "UNBOUNDED FOLLOWING";
			case CURRENT_ROW: return "CURRENT ROW";
			case PRECEDING: return buildExpr(bound.getExpr()) + " PRECEDING";
			default: return buildExpr(bound.getExpr()) + " FOLLOWING";
		}
	}
}
