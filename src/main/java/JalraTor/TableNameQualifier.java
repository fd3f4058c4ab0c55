/*
 * Walks SQL statements and fills in a missing catalog or schema on each table from the metadata's
 * defaults. Unions recurse into both sides. A plain select first runs a NestedQueryVisitor, then
 * qualifies its main table and each table in its join chain, rebuilding the chain where a table
 * changed. Insert, update and delete statements qualify their target table and then recurse into
 * any attached select.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlXsertStatement;

import java.util.List;

public class TableNameQualifier extends MetadataVisitor {
    public TableNameQualifier(MetadataVisitor parent, List<Exception> exceptions) {
        super(parent, exceptions);
    }

    @Override
    public void visit(SqlStatement stmt, IDataMetadata md) throws Exception {
        if (stmt instanceof SqlQueryStatement) {
            if (stmt instanceof SqlSelectUnionStatement) {
                this.visit(((SqlSelectUnionStatement)stmt).getLeft(), md);
                this.visit(((SqlSelectUnionStatement)stmt).getRight(), md);
            }
            else {
                SqlSelectStatement select = (SqlSelectStatement)stmt;
                // Subqueries are visited even when md is null, but the qualification below needs
                // md and stops without it.
                stmt.accept(new NestedQueryVisitor(this, this.errors, md));
                if (md == null) {
                    return;
                }

                SqlTable table = select.getTable();
                // There is nothing to qualify without a table, and function-valued tables are left
                // untouched.
                if (table == null) {
                    return;
                }
                else if (table.isFunctionValueTable()) {
                    return;
                }

                table = this.qualifyTable(table, md);

                SqlTable after;
                // Each pass reads the next join from after, the table just qualified. Both an
                // unchanged table and a rebuilt one carry the same join, so the chain continues in
                // order, and replaceJoin leaves table holding the latest chain.
                for(SqlJoin join = table.getJoin(); join != null; join = after.getJoin()) {
                    SqlTable before = join.getTable();
                    after = this.qualifyTable(before, md);
                    if (after != before) {
                        table = ExpressionRewriter.replaceJoin(table, join, new SqlJoin(join.getJoinType(), after, join.getCondition(), join.isEach(), join.hasOuter()));
                    }
                }

                select.setTable(table);
            }
        }
        else if (stmt instanceof SqlXsertStatement || stmt instanceof SqlUpdateStatement || stmt instanceof SqlDeleteStatement) {
            // Like the select branch, the table is qualified only when md is present.
            if (md != null) {
                stmt.setTable(this.qualifyTable(stmt.getTable(), md));
            }
            SqlQueryStatement query;
            if (stmt instanceof SqlXsertStatement) {
                query = ((SqlXsertStatement)stmt).getSelect();
            }
            else if (stmt instanceof SqlUpdateStatement) {
                query = ((SqlUpdateStatement)stmt).getSelect();
            }
            else {
                query = ((SqlDeleteStatement)stmt).getSelect();
            }

            if (query != null) {
                this.visit(query, md);
            }
        }
    }

    private SqlTable qualifyTable(SqlTable table, IDataMetadata md) throws Exception {
        if (table.isNestedJoinTable()) {
            // A temporary select with empty columns lets visit qualify the nested join along the
            // select path. The nested join is swapped in only if it changed.
            SqlSelectStatement stmt = new SqlSelectStatement(null);
            stmt.setTable(table.getNestedJoin());
            stmt.setColumns(new SqlCollection());
            this.visit(stmt, md);
            if (table.getNestedJoin() != stmt.getTable()) {
                table = SqlTable.createBuilder(null, null, table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(stmt.getTable()).setQuery(null).setTableValueFunction(null).build();
            }

            return table;
        }
        else {
            // Example: a table with schema "s" but no catalog gets md's default catalog and keeps
            // "s". A nested query table, or a table with both parts set, comes back unchanged.
            if (!table.isNestedQueryTable() && (table.getCatalog() == null || table.getSchema() == null)) {
                String catalog = table.getCatalog();
                String schema = table.getSchema();
                if (catalog == null) {
                    catalog = md.getDefaultCatalog();
                }

                if (schema == null) {
                    schema = md.getDefaultSchema();
                }

                // Only the name, alias and join are copied to the rebuilt table.
                return SqlTable.createBuilder(catalog, schema, table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).build();
            }
            else {
                return table;
            }
        }
    }
}
