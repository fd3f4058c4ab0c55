/*
 * Validation pass created with the WrapSubExpr option. It runs SubQueryColumnModifier over each
 * accepted statement and adds any exception to the shared error list rather than throwing.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class SubExpressionNormalizer extends SqlStatementValidator {

    public SubExpressionNormalizer(IDataMetadata metadata, List<Exception> errors) {
        super(NormalizationOptions.WrapSubExpr, metadata, errors);
    }

    @Override
    protected void process(SqlStatement stmt) {
        try {
            SubQueryColumnModifier sqcm = new SubQueryColumnModifier();
            sqcm.modify(new SqlParser(stmt));
        } catch (Exception ex) {
            this.errors.add(ex);
        }
    }

    @Override
    protected boolean accepts(SqlStatement stmt) {
        // Only statements that isQuery accepts reach process.
        return isQuery(stmt);
    }
}
