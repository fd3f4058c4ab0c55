/*
 * Finds the nested queries inside a statement's tables, columns, conditions and common table
 * expressions, and passes each one, with the metadata, to the wrapped MetadataVisitorInterface.
 * Exceptions from those nested visits are added to the shared errors list instead of being thrown,
 * so one bad subquery does not stop the others being processed. Visiting the statement itself does
 * nothing here.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlJoin;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * Visitor used to process nested queries within the main statement
 */
final class NestedQueryVisitor implements ISqlQueryVisitor
{
	private final MetadataVisitorInterface visitor;
	private final List<Exception>          errors;
	private final IDataMetadata            metadata;
	
	public NestedQueryVisitor(MetadataVisitorInterface visitor, List<Exception> errors, IDataMetadata metadata)
	{
		this.visitor = visitor;
		this.errors = errors;
		this.metadata = metadata;
	}
	
	@Override
	public void visit(SqlTable table) throws ConnectorException
	{
		// A table may be a derived query, a nested join and the head of a join chain at once, so
		// the three checks run independently; the join chain is followed by recursion on each
		// joined table.
		if (table.isNestedQueryTable())
		{
			try
			{
				// process nested query
				visitor.visit(table.getQuery(), metadata);
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
		
		if (table.isNestedJoinTable())
		{
			try
			{
				visit(table.getNestedJoin());
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
		
		if (table.hasJoin())
		{
			SqlJoin join = table.getJoin();
			visit(join.getTable());
		}
	}
	
	@Override
	public void visit(SqlStatement statement) throws ConnectorException
	{
	}
	
	@Override
	public void visit(SqlColumn column) throws ConnectorException
	{
		if (column instanceof SqlSubQueryColumn)
		{
			try
			{
				// The expression is cast to SqlSubQueryExpression; if it has another type, the
				// ClassCastException is caught and recorded like any other failure.
				visitor.visit(((SqlSubQueryExpression) column.getExpr()).getQuery(), metadata);
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
	}
	
	@Override
	public void visit(SqlConditionNode cond) throws ConnectorException
	{
		// EXISTS and IN (SELECT ...) conditions each carry one subquery; node types other than
		// these and SqlCriteria are ignored here.
		if (cond instanceof SqlConditionExists)
		{
			try
			{
				visitor.visit(((SqlConditionExists) cond).getSubQuery(), metadata);
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
		else if (cond instanceof SqlConditionInSelect)
		{
			try
			{
				visitor.visit(((SqlConditionInSelect) cond).getRightQuery(), metadata);
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
		else if (cond instanceof SqlCriteria)
		{
			SqlCriteria criteria = (SqlCriteria) cond;
			
			// Both sides are checked, so a comparison between two subqueries visits both queries.
			if (criteria.getLeft() instanceof SqlSubQueryExpression)
			{
				try
				{
					visitor.visit(((SqlSubQueryExpression) criteria.getLeft()).getQuery(), metadata);
				}
				catch (Exception e)
				{
					errors.add(e);
				}
			}
			
			if (criteria.getRight() instanceof SqlSubQueryExpression)
			{
				try
				{
					visitor.visit(((SqlSubQueryExpression) criteria.getRight()).getQuery(), metadata);
				}
				catch (Exception e)
				{
					errors.add(e);
				}
			}
		}
	}
	
	/**
	 * Wrapping the CTE as a nested-query table aliased with its name lets its query reach the
	 * wrapped visitor through visit(SqlTable).
	 */
	@Override
	public void visit(SqlCommonTableExpression cte) throws ConnectorException
	{
		// convert CTE to table
		visit(SqlTable.createNestedQueryBuilder(cte.getQuery()).setAlias(cte.getName()).build());
	}
}
