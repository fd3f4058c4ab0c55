/*
 * Applies a list of function substitutions to query statements during validation. process hands
 * each accepted statement to rewriteStatement. That method recurses through both sides of a union
 * and runs a FunctionSubstitutionModifier over a SqlParser built on each non-union part. Failures
 * are not thrown; they are collected in the inherited errors list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class FunctionSubstituteNormalizer extends SqlStatementValidator {

	private final List<ColumnResolver2> substitutions;
	
	public FunctionSubstituteNormalizer(NormalizationOptions options, IDataMetadata metadata,
			List<Exception> errors, List<ColumnResolver2> substitutions) {
		super(options, metadata, errors);
		this.substitutions = substitutions;
	}

	@Override
	protected void process(SqlStatement statement) {
		// Any exception from the cast or the rewrite is added to errors instead of reaching the
		// caller.
		try {
			rewriteStatement((SqlQueryStatement)statement, this.substitutions);
		} catch (Exception e) {
			errors.add(e);
		}
	}
	
	@Override
	protected boolean accepts(SqlStatement statement) {
		return isQuery(statement) || (statement instanceof SqlQueryStatement);
	}
	
	private static SqlQueryStatement rewriteStatement(SqlQueryStatement sqlStmt, List<ColumnResolver2> substitutions) throws Exception {
		if(sqlStmt instanceof SqlSelectUnionStatement)
		{
			SqlSelectUnionStatement sqlUnionStmt = (SqlSelectUnionStatement) sqlStmt;
			SqlQueryStatement left = sqlUnionStmt.getLeft();
			SqlQueryStatement right = sqlUnionStmt.getRight();
			
			// rewrite both sides of the union
			rewriteStatement(left, substitutions);
			rewriteStatement(right, substitutions);
			// The union object itself is returned after both sides are handled, left first.
			return sqlStmt;
		} else {
			// A new modifier is made for each statement part, and each one gets the same
			// substitution list.
			FunctionSubstitutionModifier subiter = new FunctionSubstitutionModifier(substitutions);
			SqlParser parser = new SqlParser(sqlStmt);

			// Create the parser and let the modifier rewrite the statement through it
			subiter.modify(parser);
			return (SqlSelectStatement) sqlStmt;
		}
	}

}
