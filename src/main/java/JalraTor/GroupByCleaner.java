/*
 * Walks a SQL query, including both union branches and nested queries, and removes a GROUP BY that
 * holds only an empty expression list. Statements that are not queries are left untouched.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

class GroupByCleaner extends MetadataVisitor {
    public GroupByCleaner(MetadataVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement stmt, IDataMetadata meta) throws Exception {
        if (!(stmt instanceof SqlQueryStatement)) {
            return;
        }

        // Each branch of a union is cleaned recursively; the union itself returns without a GROUP
        // BY check.
        if (stmt instanceof SqlSelectUnionStatement) {
            visit(((SqlSelectUnionStatement) stmt).getLeft(), meta);
            visit(((SqlSelectUnionStatement) stmt).getRight(), meta);
            return;
        }

        SqlSelectStatement select = (SqlSelectStatement) stmt;
        // Nested queries are cleaned before this statement's own GROUP BY is examined.
        select.accept(new NestedQueryVisitor(this, errors, meta));

        if (select.getGroupBy() == null) {
            return;
        }

        // if the group by doesn't contain any columns, remove the whole group by
        if (select.getGroupBy().size() == 1) {
            if ((select.getGroupBy().get(0) instanceof SqlExpressionList)) {
                SqlExpressionList groupExpr = (SqlExpressionList) select.getGroupBy().get(0);
                // also covers empty brackets "()"
                if (groupExpr.getExprList().length == 0) {
                    select.getGroupBy().clear();
                }
            }
        }
    }
}
