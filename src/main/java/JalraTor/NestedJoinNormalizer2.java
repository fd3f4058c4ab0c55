/*
 * A validator for the NestedJoin option that hands each accepted query statement to a new
 * NestedJoinNormalizer, which walks the query chain with the inherited metadata.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class NestedJoinNormalizer2 extends SqlStatementValidator {
    private static final String RULE_NAME = "normalizeNestedJoin"; //$NON-NLS-1$

    public NestedJoinNormalizer2(IDataMetadata md, List<Exception> errors) {
        super(NormalizationOptions.NestedJoin, md, errors);
    }

    /**
     * A new normalizer is built for each call and given this stage's errors list. The cast throws
     * ClassCastException for any statement that is not a SqlQueryStatement.
     */
    @Override
    protected void process(SqlStatement command) {
        (new NestedJoinNormalizer(null, this.errors))
                .visitChain((SqlQueryStatement) command, metadata);
    }

    // Only query statements are handled by this normalizer.
    @Override
    protected boolean accepts(SqlStatement s) {
        return isQuery(s);
    }
}
