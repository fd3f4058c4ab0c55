/*
 * Rewrites IN subqueries in query statements through the comparison-quantifier normalization,
 * collecting failures into a caller-supplied list instead of throwing.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * A <code>StatementNormalizer</code> implementation that applies an
 * <code>InSubqueryModifier</code> to query statements, collecting any errors.
 */
final class StatementValidator extends SqlStatementValidator {
	public StatementValidator(IDataMetadata metadata, List<Exception> errors) {
		super(NormalizationOptions.ComparisonQuantifier, metadata, errors);
	}

    /**
     * {@inheritDoc}
     */
    @Override
	protected void process(SqlStatement statement) {
        try {
            // A new modifier and parser are built for each statement, so no state carries between
            // statements.
            new InSubqueryModifier().modify(new SqlParser(statement));
        } 
        catch (Exception ex) {
            // Collecting the error lets processing continue with the next statement.
            errors.add(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	protected boolean accepts(SqlStatement statement) {
        return isQuery(statement);
    }
}
