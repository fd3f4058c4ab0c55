package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Copies the filters that a select puts on its base table onto the joined columns they equal, so
 * the joined table is filtered as well: WHERE a.x=5 with ON a.x=b.y adds b.y=5.
 */
final class CriteriaInJoinNormalizer extends SqlStatementValidator
{
	public CriteriaInJoinNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.CriteriaInJoin, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement)
	{
		new JoinCriteriaPusher(null).rewrite(new SqlParser(statement));
	}

	@Override
	protected boolean accepts(SqlStatement statement)
	{
		return isQuery(statement) && statement instanceof SqlSelectStatement;
	}
}
