/*
 * Runs a StatementRewriter chain over query statements under the PredictTrue normalization option,
 * with accepts deciding which statements reach process.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Normalizes query statements with the PredictTrue option.
 */
final class PredictTrueNormalizer extends SqlStatementValidator {

	public PredictTrueNormalizer(IDataMetadata metadata, List<Exception> errors) {
		super(NormalizationOptions.PredictTrue, metadata, errors);
	}

	@Override
	protected void process(SqlStatement sqlStatement) {
		// A new rewriter with no owner is made for each statement and is given this validator's
		// errors list.
		StatementRewriter rewriter = new StatementRewriter(null, errors);
		rewriter.visitChain(sqlStatement, metadata);
	}

	@Override
	protected boolean accepts(SqlStatement sqlStatement) {
		return isQuery(sqlStatement);
	}
}
