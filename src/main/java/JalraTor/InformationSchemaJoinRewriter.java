/*
 * Adds TABLE_NAME and TABLE_SCHEMA filters to a query that joins an information schema view. A
 * visitor walks the parsed statement to find the table and the two values, and only when it
 * reports complete does JoinConditionModifier rewrite the joins. Errors are logged and swallowed.
 * The parser is then handed to the next rewriter when one exists, otherwise returned as it is.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

/**
 * When an information schema view is joined, adds the appropriate TABLE_NAME and TABLE_SCHEMA conditions
 */
final class InformationSchemaJoinRewriter extends ParserRewriter
{
	public InformationSchemaJoinRewriter(ParserRewriter next)
	{
		super(next);
	}
	
	@Override
	public SqlParser rewrite(SqlParser parser)
	{
		InformationSchemaVisitor visitor = new InformationSchemaVisitor();
		try
		{
			// The visitor collects the found table and the table-name and schema-name values that
			// the modifier reuses.
			parser.getStatement().accept(visitor);
			if (visitor.isComplete())
			{
				(new JoinConditionModifier(visitor.getTableValue(), visitor.getSchemaValue(), visitor.getFoundTable())).modify(parser);
			}
		}
		catch (Exception ex)
		{
			// A failure does not stop the chain: it is logged at level 2 under contextName when a
			// logger exists, and processing continues.
			if(logger != null)
				logger.log(2, contextName, StringUtils3.getErrorMessage(ex));
		}

		if (next != null)
			return next.rewrite(parser);

		return parser;
	}
	
	/**
	 * Rebuilds a join using the values and table found by the visitor; each returned SqlJoin
	 * replaces the one it was given.
	 */
	class JoinConditionModifier extends SqlModifier
	{
		private final SqlValue tableNameValue;
		private final SqlValue schemaNameValue;
		private final SqlTable table;
		
		public JoinConditionModifier(SqlValue tableNameValue, SqlValue schemaNameValue, SqlTable table)
		{
			this.tableNameValue = tableNameValue;
			this.schemaNameValue = schemaNameValue;
			this.table = table;
		}
		
		@Override
		protected SqlJoin modifyJoin(SqlJoin join) throws Exception
		{
			// When the joined table is a subquery, the same two equality filters are added inside
			// it, narrowing its rows before the join.
			SqlQueryStatement stmt = join.getTable().getQuery();
			
			if (stmt != null)
			{
				 stmt.addCondition(new SqlCondition(new SqlCriteria(new SqlGeneralColumn("TABLE_NAME"),
						                                                 ComparisonType.EQUAL,
						                                                 new SqlValueExpression(tableNameValue)),
						                                                 SqlLogicalOperator.And,
						                                                 new SqlCriteria(new SqlGeneralColumn("TABLE_SCHEMA"),
								                                                 ComparisonType.EQUAL,
								                                                 new SqlValueExpression(schemaNameValue))));
			}

			// The join-condition columns are qualified by the alias of the table the visitor
			// found, not by the joined table.
			SqlTable aliasTable = SqlTable.createBuilder(table.getAlias()).build();
			SqlCondition condition = new SqlCondition(new SqlCriteria(new SqlGeneralColumn(
					                                                                      aliasTable,
					                                                                      "TABLE_NAME"),
					                                                                      ComparisonType.EQUAL,
					                                                                      new SqlValueExpression(tableNameValue)),
					                                                                      SqlLogicalOperator.And,
					                                                                      new SqlCriteria(new SqlGeneralColumn(
							                                                                      aliasTable,
							                                                                      "TABLE_SCHEMA"),
							                                                                      ComparisonType.EQUAL,
							                                                                      new SqlValueExpression(schemaNameValue)));

			// An existing ON condition is kept and ANDed: "a.x = b.x" becomes "a.x = b.x AND
			// (alias.TABLE_NAME = v1 AND alias.TABLE_SCHEMA = v2)".
			if (join.getCondition() != null)
				condition = new SqlCondition(join.getCondition(), SqlLogicalOperator.And, condition);

			// The join type and table are kept; only the condition changes.
			return new SqlJoin(join.getJoinType(), join.getTable(), condition);
		}

		@Override
		protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception
		{
			return super.modifyCondition(condition);
		}
	}
}
