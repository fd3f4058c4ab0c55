package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

final class AliasReplacingNormalizer extends SqlStatementValidator
{

	/**
	 * Creates new alias-replacing visitor
	 * @param meta Metadata
	 * @param exceptions Collected exceptions
	 */
	public AliasReplacingNormalizer(IDataMetadata meta, List<Exception> exceptions)
	{
		super(NormalizationOptions.ReplaceAliasInProjection, meta, exceptions);
	}
	
	@Override
	protected void process(SqlStatement stmt)
	{
		//Invoking alias replacement
		AliasLengthLimiter limiter = new AliasLengthLimiter(null, errors);
		// The limiter is created without metadata in its constructor; the metadata is passed to
		// visitChain instead.
		limiter.visitChain(stmt, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement) 
	{
		// Only query statements are normalized; any other statement is left unchanged.
		return isQuery(statement);
	}
	


}
