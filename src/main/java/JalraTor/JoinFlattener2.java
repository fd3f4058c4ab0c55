package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a select whose FROM clause is a chain of inner or natural joins into a left-deep join
 * tree, moving matching WHERE comparisons into the join conditions.
 */
public class JoinFlattener2 extends MetadataVisitor
{
	public JoinFlattener2( MetadataVisitor parent, List<Exception> errors )
	{
		super( parent, errors );
	}

	@Override
	public void visit( SqlStatement stmt, IDataMetadata metadata )
	throws Exception
	{
		// A union is not flattened itself; each side is visited as its own statement.
		if( stmt instanceof SqlSelectUnionStatement )
		{
			SqlSelectUnionStatement union = ( SqlSelectUnionStatement )stmt;
			visit( union.getLeft(), metadata );
			visit( union.getRight(), metadata );
			return;
		}

		SqlSelectStatement select = ( SqlSelectStatement )stmt;

		// A select without a FROM table has nothing to flatten.
		if( select.getTable() == null )
			return;

		//First pass for subselects
		select.accept( new NestedQueryVisitor( this, errors, metadata ) );

		//Second pass to flatten the join hierarchy
		boolean flat = true;
		SqlCollection<SqlJoin> joins = select.getJoins();
		SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();

		{
			// Tables are copied with join and nested-join links cleared so the rebuilt tree starts
			// from bare tables.
			SqlTable table = select.getTable();
			tables.add( SqlTable.createBuilder( table.getCatalog(), table.getSchema(), table.getName() )
			                    .setAlias( table.getAlias() )
			                    .setJoin( null )
			                    .setNestedJoin( null )
			                    .setQuery( table.getQuery() )
			                    .setTableValueFunction( table.getTableValueFunction() )
			                    .setCrossApply( table.getCrossApply() )
			                    .setPivot( table.getPivot() )
			                    .build() );
		}

		SqlCollection<SqlConditionNode> conditions = new SqlCollection<SqlConditionNode>();
		List<JoinType> joinTypes = new ArrayList<JoinType>();

		for( SqlJoin join : joins )
		{
			// Any outer, cross or other join type, or a nested join, stops the rewrite and leaves
			// the statement untouched, since moving WHERE terms into such joins could change
			// results.
			if( ( join.getJoinType() != JoinType.INNER && join.getJoinType() != JoinType.NATURAL ) || join.getTable().isNestedJoinTable() )
			{
				flat = false;
				break;
			}
			else
			{
				SqlTable table = join.getTable();
				tables.add( SqlTable.createBuilder( table.getCatalog(), table.getSchema(), table.getName() )
				                    .setAlias( table.getAlias() )
				                    .setJoin( null )
				                    .setNestedJoin( null )
				                    .setQuery( table.getQuery() )
				                    .setTableValueFunction( table.getTableValueFunction() )
				                    .setCrossApply( table.getCrossApply() )
				                    .setPivot( table.getPivot() )
				                    .build() );
				// conditions.get(i) holds the ON clause that joined table i+1, so it lines up with
				// the loop over tables below.
				conditions.add( join.getCondition() );
				joinTypes.add( join.getJoinType() );
			}
		}

		if( !flat )
			return;

		SqlCollection<SqlCriteria> critList = new SqlCollection<SqlCriteria>();
		SqlCollection<SqlConditionNode> conditionList = new SqlCollection<SqlConditionNode>();
		ExpressionRewriter.splitCriteria( stmt.getCriteria(), critList, conditionList );

		// With one table or no column-to-column comparisons there is nothing to move into a join.
		if( tables.size() < 2 || critList.size() == 0 )
			return; //No join possible

		//At this point we find left deep trees and attempt to reconstruct them with SqlConditionNode
		SqlTable newSelectTable = tables.get( 0 );

		// Builds the tree left to right: step i joins the tree so far to table i+1, so four tables
		// give three joins.
		for( int i = 0; i < tables.size() - 1; i++ )
		{
			JoinType joinType = joinTypes.get( i );
			SqlConditionNode joinCond = joinType == JoinType.NATURAL ? conditions.get( i ) : ( SqlConditionNode )ExpressionRewriter.combineAnd( conditions.get( i ),
			    pickJoinCondition( critList, 0, i, i + 1, tables ) );
			newSelectTable = ExpressionRewriter.addJoin( newSelectTable, tables.get( i + 1 ), joinType, false, false, joinCond );
		}

		//Move remainder of critList into the remaining conditions and aggregate into a single condition
		SqlConditionNode rem = null;
		// Criteria not consumed by any join go back into the WHERE clause, ANDed together; an
		// empty list leaves the criteria null.
		conditionList.addAll( critList );

		for( SqlConditionNode critNode : conditionList )
		{
			if( rem == null )
				rem = critNode;
			else
				rem = new SqlCondition( rem, SqlLogicalOperator.And, critNode );
		}

		//and update the statement with a new from table
		stmt.setTable( newSelectTable );
		stmt.setCriteria( rem );
	}

	/// <summary>
	/// Search the range of tables defined by left/mid/(right) for a criteria listed in the passed in join
	/// </summary>
	/// <param name="left">start of left table range</param>
	/// <param name="right">end of left table range</param>
	/// <param name="tableIdx">index of right side table we need a criteria for</param>
	private SqlCriteria pickJoinCondition( SqlCollection<SqlCriteria> crits, int left, int right, int tableIdx, SqlCollection<SqlTable> tables )
	{
		SqlCriteria criteria = null;
		SqlTable crossTable = tables.get( tableIdx );

		/*
		* This process attempts to pair up the tables in the user given order.
		*/
		for( int tableNum = left; tableNum <= right; tableNum++ )
		{
			criteria = takeMatchingCriteria( crits, tables.get( tableNum ), crossTable );

			if( criteria != null )
				break;
		}

		return criteria;
	}

	// find and remove a single criteria which is comparing the two tables passed in, or null if no such join found
	private SqlCriteria takeMatchingCriteria( SqlCollection<SqlCriteria> crits, SqlTable leftTable, SqlTable rightTable )
	{
		int matchIdx = -1;

		for( int x = 0; x < crits.size(); x++ )
		{
			// Assumes every entry in crits compares two plain columns; splitCriteria is relied on
			// to put only such comparisons here.
			SqlTable lTable = ( ( SqlGeneralColumn )crits.get( x ).getLeft() ).getTable();
			SqlTable rTable = ( ( SqlGeneralColumn )crits.get( x ).getRight() ).getTable();

			// Tables are matched by alias, in either order of the comparison, so a = b and b = a
			// both qualify.
			if( StringUtils3.stringsEqual( lTable.getAlias(), leftTable.getAlias() ) &&
			    StringUtils3.stringsEqual( rTable.getAlias(), rightTable.getAlias() ) )
			{
				matchIdx = x;
				break;
			}

			if( StringUtils3.stringsEqual( lTable.getAlias(), rightTable.getAlias() ) &&
			    StringUtils3.stringsEqual( rTable.getAlias(), leftTable.getAlias() ) )
			{
				matchIdx = x;
				break;
			}
		}

		SqlCriteria criteria = null;

		if( matchIdx != -1 )
		{
			criteria = crits.get( matchIdx );
			// Removing the entry is what keeps a criterion from being used for two joins or also
			// being left in the WHERE clause.
			crits.remove( matchIdx );
		}

		return criteria;
	}
}
