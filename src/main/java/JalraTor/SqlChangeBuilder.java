package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of an updategram sync block: the values before and after the change, and the statement
 * that makes it. After values alone insert the row (upsert it when the row is marked so), before
 * values alone delete the rows they match, and both update the matched rows with the after values.
 * Every value is passed as a parameter @p1, @p2, ... listed in parameters.
 */
class SqlChangeBuilder {
	public String catalog;
	public String schema;
	public String tableName = "";
	public boolean qualified;
	public boolean upsert;
	public final List<FieldValue> beforeValues = new ArrayList<FieldValue>();
	public final List<FieldValue> afterValues = new ArrayList<FieldValue>();
	public final List<FieldValue> parameters = new ArrayList<FieldValue>();

	public String toSql() throws Exception {
		return toSql(SqlBuilder.createBuilder());
	}

	/**
	 * Builds the statement text and fills parameters anew.
	 */
	public String toSql(SqlBuilder builder) throws Exception {
		if (beforeValues.isEmpty() && afterValues.isEmpty())
			throw new ConnectorException("SqlChangeBuilder", "The row for table [" + tableName + "] holds no values.");
		parameters.clear();
		SqlStatement statement;
		if (upsert) {
			statement = new SqlUpsertStatement(null);
			statement.setColumns(bindColumns(afterValues));
		} else if (beforeValues.isEmpty()) {
			statement = new SqlInsertStatement(null);
			statement.setColumns(bindColumns(afterValues));
		} else if (afterValues.isEmpty()) {
			statement = new SqlDeleteStatement(null);
			statement.setCriteria(bindCriteria(beforeValues));
		} else {
			statement = new SqlUpdateStatement(null);
			statement.setColumns(bindColumns(afterValues));
			statement.setCriteria(bindCriteria(beforeValues));
		}
		statement.setTable(qualified ? SqlTable.createBuilder(catalog, schema, tableName).build()
				: SqlTable.createBuilder(tableName).build());
		return builder.build(statement);
	}

	private SqlCollection<SqlColumn> bindColumns(List<FieldValue> values) {
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		for (FieldValue field : values)
			columns.add(new SqlGeneralColumn(field.name, bind(field)));
		return columns;
	}

	private SqlConditionNode bindCriteria(List<FieldValue> values) {
		List<SqlExpression> conditions = new ArrayList<SqlExpression>();
		for (FieldValue field : values)
			conditions.add(new SqlCriteria(new SqlGeneralColumn(field.name), ComparisonType.EQUAL, bind(field)));
		return SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And);
	}

	private SqlValueExpression bind(FieldValue field) {
		String name = "@p" + (parameters.size() + 1);
		parameters.add(new FieldValue(name, field.value, field.type));
		return new SqlValueExpression(name);
	}
}
