package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Statement normalizer for the RIGHT JOIN normalization option.
 */
final class RightJoinNormalizer extends SqlStatementValidator {
    /**
     * Creates a normalizer for right-join normalization with the given metadata
     * and an error list to collect issues.
     */
    public RightJoinNormalizer(IDataMetadata catalog, List<Exception> errors) {
        super(NormalizationOptions.RightJoin, catalog, errors);
    }

    /**
     * Runs a RightJoinRewriter over the given query statement.
     */
    @Override
    protected void process(SqlStatement stmt) {
        // The rewriter gets no metadata in its constructor; the catalog is passed in the rewrite
        // call instead.
        RightJoinRewriter rewriter = new RightJoinRewriter(null, errors);
        // The cast holds because accepts admits only query statements.
        rewriter.visitChain((SqlQueryStatement) stmt, metadata);
    }

    /**
     * Accepts only query statements.
     */
    @Override
    protected boolean accepts(SqlStatement stmt) {
        return isQuery(stmt);
    }
}
