/*
 * Runs OdbcStatementWriter over query statements under the ConcatFlatten normalization option, and
 * problems are gathered in the validator's errors list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class ConcatFlattenNormalizer extends SqlStatementValidator {
    public ConcatFlattenNormalizer(IDataMetadata metadata, List<Exception> list) {
        super(NormalizationOptions.ConcatFlatten, metadata, list);
    }

    @Override
    protected void process(SqlStatement query) {
        OdbcStatementWriter builder = new OdbcStatementWriter(null, this.errors);
        builder.visitChain(query, this.metadata);
    }

    @Override
    protected boolean accepts(SqlStatement query) {
        // Statements other than queries are skipped.
        return isQuery(query);
    }
}
