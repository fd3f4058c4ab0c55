/*
 * Validation pass built with the Count_Distinct normalization option: it accepts only query
 * statements and hands each one to a new CountDistinctRewriter, which walks the query chain
 * against the metadata.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class CountDistinctStatementHandler extends SqlStatementValidator {

	public CountDistinctStatementHandler(IDataMetadata metadata,
			List<Exception> errors) {
		super(NormalizationOptions.Count_Distinct, metadata, errors);
	}

	@Override
	protected void process(SqlStatement statement) {
		// The rewriter shares this pass's errors list.
		CountDistinctRewriter rewriter = new CountDistinctRewriter(null, errors);
		rewriter.visitChain((SqlQueryStatement)statement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement statement) {
		return isQuery(statement);
	}

}
