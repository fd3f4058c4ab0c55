/*
 * Validation pass built with the table-name annotation option: for statements that are queries or
 * modifying statements, it runs a TableNameQualifier over the statement chain, sharing the
 * inherited metadata and error list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

final class AnnotatingStatementVisitor extends SqlStatementValidator {

    public AnnotatingStatementVisitor(
            IDataMetadata meta, List<Exception> exceptions) {
        super(NormalizationOptions.AnnotateTableName, meta, exceptions);
    }

    @Override
    protected void process(SqlStatement q) {
        new TableNameQualifier(null, errors).visitChain(q, metadata);
    }

    @Override
    protected boolean accepts(SqlStatement q) {
        return isQuery(q) || isModifying(q);
    }

}
