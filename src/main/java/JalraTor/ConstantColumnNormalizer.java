package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class ConstantColumnNormalizer extends SqlStatementValidator {
    public ConstantColumnNormalizer(IDataMetadata dataSource, List<Exception> errors) {
        super(NormalizationOptions.ConstantColumn, dataSource, errors);
    }

    @Override // JalraTor.SqlStatementValidator
    protected void process(SqlStatement statement) {
        new AggregateFormulaRewriter(null, this.errors).visitChain((SqlQueryStatement) statement, this.metadata);
    }

    @Override // JalraTor.SqlStatementValidator
    protected boolean accepts(SqlStatement statement) {
        return isQuery(statement);
    }
}
