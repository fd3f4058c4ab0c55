/*
 * Gives each SELECT that has no FROM table the dummy table SYSIBM.SYSDUMMY1, with a null catalog.
 * Statements that are not queries are ignored, and unions recurse into both sides. Each select
 * first passes through a NestedQueryVisitor built with this visitor as its parent, and only then
 * is its table checked.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

final class DummyFromClauseRewriter extends MetadataVisitor
{
	public static String dummyTableName = "SYSDUMMY1";
	public static String schemaName = "SYSIBM";
	public static String catalogName = null;
	
	public DummyFromClauseRewriter(MetadataVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}

	@Override
    public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception
	{
		if(!(statement instanceof SqlQueryStatement))
			return;
		
		if(statement instanceof SqlSelectUnionStatement)
		{
			SqlSelectUnionStatement unionStatement = (SqlSelectUnionStatement)statement;
			this.visit(unionStatement.getLeft(), metadata);
			this.visit(unionStatement.getRight(), metadata);
			return;
		}
		
		// Any query that is not a union is cast to a select, so another query subtype would throw
		// ClassCastException here.
		SqlSelectStatement statementAtom = (SqlSelectStatement)statement;
		NestedQueryVisitor visitor = new NestedQueryVisitor(this, errors, metadata);
		statementAtom.accept(visitor);		
		
		if(statementAtom.getTable() != null)
			return;
		
		SqlTable tableSync = SqlTable.createBuilder(catalogName, schemaName, dummyTableName).build();
		statementAtom.setTable(tableSync);
	}
}
