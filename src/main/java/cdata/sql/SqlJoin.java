package cdata.sql;

/**
 * A join that follows a table of the FROM clause: its kind, the joined table and the ON
 * condition. Each marks the EACH keyword of a join, outer the OUTER keyword as written.
 */
public class SqlJoin implements ISqlCloneable
{
	private final JoinType joinType;
	private final SqlTable table;
	private final SqlConditionNode condition;
	private final boolean each;
	private final boolean outer;

	public SqlJoin(JoinType joinType, SqlTable table, SqlConditionNode condition)
	{
		this(joinType, table, condition, false, joinType == JoinType.LEFT || joinType == JoinType.RIGHT || joinType == JoinType.FULL);
	}

	public SqlJoin(JoinType joinType, SqlTable table, SqlConditionNode condition, boolean each, boolean outer)
	{
		this.joinType = joinType;
		this.table = table;
		this.condition = condition;
		this.each = each;
		this.outer = outer;
	}

	public JoinType getJoinType()
	{
		return joinType;
	}

	public SqlTable getTable()
	{
		return table;
	}

	public String getTableName()
	{
		return table == null ? null : table.getName();
	}

	public SqlConditionNode getCondition()
	{
		return condition;
	}

	public boolean isEach()
	{
		return each;
	}

	public boolean hasOuter()
	{
		return outer;
	}

	@Override
	public Object clone()
	{
		return new SqlJoin(joinType, table == null ? null : (SqlTable) table.clone(),
			condition == null ? null : (SqlConditionNode) condition.clone(), each, outer);
	}
}
