/*
 * Scans SQL conditions for equality comparisons that fix a schema or table name in a metadata
 * query, recording matches in schema and table. Only the condition-node visit does work; the other
 * visits are empty. TABLE_NAME and TABLE_SCHEMA are always checked, and targetTable adds further
 * column names for KEY_COLUMN_USAGE, ROUTINES, PARAMETERS and proc. Callers read the result
 * through getSchema and getTable after visiting; both stay null if nothing matched.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueType;

final class MetadataFilterVisitor implements ISqlQueryVisitor
{
	/**
	 * Set by each matching condition, so a later match overwrites an earlier one.
	 */
	private String schema;
	private String table;
	/**
	 * Chooses which extra column names count as schema or table filters.
	 */
	private final String targetTable;

	public MetadataFilterVisitor()
	{
		this.targetTable = "";
	}

	public MetadataFilterVisitor(String targetTable)
	{
		this.targetTable = targetTable;
	}

	@Override
	public void visit(SqlTable sqlTable) throws ConnectorException
	{
	}

	@Override
	public void visit(SqlStatement statement) throws ConnectorException
	{
	}

	@Override
	public void visit(SqlColumn column) throws ConnectorException
	{
	}

	@Override
	public void visit(SqlConditionNode cond) throws ConnectorException
	{
		// Only = criteria with a general column on the left and an evaluatable string on the right
		// are used; e.g. TABLE_NAME = 'orders' sets table to orders.
		if (!(cond instanceof SqlCriteria))
			return;
		SqlCriteria sql = (SqlCriteria)cond;
		if (sql.getOperator() != ComparisonType.EQUAL)
			return;
		if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("TABLE_NAME", sql.getResolvedLeftName()))
			table = sql.getRight().evaluate().getValueAsString("");
		else
			if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("TABLE_SCHEMA", sql.getResolvedLeftName()))
				schema = sql.getRight().evaluate().getValueAsString("");
			else
			{
				// For KEY_COLUMN_USAGE, REFERENCED_TABLE_SCHEMA and CONSTRAINT_SCHEMA fill schema,
				// and REFERENCED_TABLE_NAME fills table.
				if (StringUtils3.sameName(targetTable, "KEY_COLUMN_USAGE"))
				{
					if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("REFERENCED_TABLE_SCHEMA", sql.getResolvedLeftName()))
						schema = sql.getRight().evaluate().getValueAsString("");
					else
						if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("REFERENCED_TABLE_NAME", sql.getResolvedLeftName()))
							table = sql.getRight().evaluate().getValueAsString("");
						else
							if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("CONSTRAINT_SCHEMA", sql.getResolvedLeftName()))
							{
								schema = sql.getRight().evaluate().getValueAsString("");
								// Returning here skips the ROUTINES, PARAMETERS and proc checks
								// below.
								return;
							}
				}
				// For ROUTINES, ROUTINE_SCHEMA fills schema.
				if (StringUtils3.sameName(targetTable, "ROUTINES") && ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("ROUTINE_SCHEMA", sql.getResolvedLeftName())))
					schema = sql.getRight().evaluate().getValueAsString("");
				else
				{
					// For PARAMETERS, SPECIFIC_SCHEMA fills schema and SPECIFIC_NAME fills table.
					if (StringUtils3.sameName(targetTable, "PARAMETERS"))
					{
						if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("SPECIFIC_SCHEMA", sql.getResolvedLeftName()))
							schema = sql.getRight().evaluate().getValueAsString("");
						else
							if ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("SPECIFIC_NAME", sql.getResolvedLeftName()))
							{
								table = sql.getRight().evaluate().getValueAsString("");
								return;
							}
					}
					// For proc, the db column fills schema.
					if (StringUtils3.sameName(targetTable, "proc") && ((sql.getLeft() instanceof SqlGeneralColumn) && sql.getRight().isEvaluatable() && (sql.getRight().evaluate().getValueType() == SqlValueType.STRING) && StringUtils3.sameName("db", sql.getResolvedLeftName())))
						schema = sql.getRight().evaluate().getValueAsString("");
				}
			}
	}

	@Override
	public void visit(SqlCommonTableExpression expression) throws ConnectorException
	{
	}

	public String getSchema()
	{
		return this.schema;
	}

	public String getTable()
	{
		return this.table;
	}
}
