/*
 * A validator pass that only accepts query statements and runs a new GroupByOptimizer over each
 * one with the metadata, adding problems to the shared errors list. The constructor passes
 * options, metadata and errors to the base class in that order.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

final class StatementNormalizer2 extends SqlStatementValidator
{
    public StatementNormalizer2(IDataMetadata metadata, List<Exception> errors, NormalizationOptions options)
    {
        super(options, metadata, errors);
    }

    @Override
    protected void process(SqlStatement statement)
    {
        GroupByOptimizer optimizer = new GroupByOptimizer(null, this.errors);
        optimizer.visitChain(statement, this.metadata);
    }

    @Override
    protected boolean accepts(SqlStatement statement)
    {
        return isQuery(statement);
    }
}
