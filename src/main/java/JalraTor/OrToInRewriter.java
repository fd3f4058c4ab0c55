/*
 * A validator pass that rewrites OR conditions with OrConditionMerger under the
 * ReplaceOrLogicalOperatorWithInClause option, for query statements only.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class OrToInRewriter extends SqlStatementValidator {

    public OrToInRewriter(IDataMetadata metaData, List<Exception> ips) {
        super(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause, metaData, ips);
    }

    @Override
    protected void process(final SqlStatement statement) {
        // A failure is added to errors instead of thrown, so process itself never throws.
        try {
            new OrConditionMerger().modify(new SqlParser(statement));
        } catch (Exception exp) {
            this.errors.add(exp);
        }
    }

    @Override
    protected boolean accepts(SqlStatement statement) {
        return isQuery(statement);
    }
}
