/*
 * Base for statement validators that share normalization options, metadata and an error list
 * supplied by the caller. validate calls process only when the subclass's accepts returns true.
 * isQuery and isModifying are helpers for accepts: a query needs columns and a table, while an
 * insert, update or delete needs a table and also columns unless it is a delete.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlXsertStatement;

import java.util.List;

abstract class SqlStatementValidator
{
	protected final NormalizationOptions options;
	protected final IDataMetadata metadata;
	/**
	 * The same list object the caller passed in, kept rather than copied.
	 */
	protected final List<Exception> errors;

	protected SqlStatementValidator(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors)
	{
		this.options = options;
		this.metadata = metadata;
		this.errors = errors;
	}

	public void validate(SqlStatement statement)
	{
		if (!accepts(statement))
			return;
		
		process(statement);
	}

	protected abstract boolean accepts(SqlStatement statement);
	protected abstract void process(SqlStatement statement);

	protected static boolean isQuery(SqlStatement statement)
	{
		if (!(statement instanceof SqlQueryStatement))
			return false;
		
		boolean result = true;
		if (statement.getColumns().size() == 0) result = false;
		if (statement.getTable() == null) result = false;		

		return result;
	}
	
	protected static boolean isModifying(SqlStatement statement)
	{
		if (!(statement instanceof SqlXsertStatement) && !(statement instanceof SqlUpdateStatement) && !(statement instanceof SqlDeleteStatement))
			return false;
		
		boolean result = true;
		// A delete has no column requirement, so a delete with only a table passes.
		if (statement.getColumns().size() == 0 && !(statement instanceof SqlDeleteStatement)) result = false;
		if (statement.getTable() == null) result = false;		

		return result;
	}
	
	public NormalizationOptions getOptions()
	{
		return options;
	}
}
