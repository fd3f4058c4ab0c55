/*
 * Visitor that rewrites every RIGHT join in SELECT statements as a LEFT join with its operands
 * swapped. visit splits unions into their two sides and runs a NestedQueryVisitor over subqueries.
 * It then replaces each FROM entry that contains a right join anywhere in its tree. Before the
 * rewrite, each replaced entry's join chain is rebuilt by flattenJoins into a nested form where
 * each link's table has no join of its own. Only after that does rewriteRightJoin swap the top
 * join. Statement tables are reset only when something changed.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;

import java.util.List;

class RightJoinRewriter extends MetadataVisitor {
    
    public RightJoinRewriter(MetadataVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
        // Statements that are not queries are left untouched.
        if (!(statement instanceof SqlQueryStatement)) {
            return;
        }
        // A union has no table list of its own, so each side is visited on its own.
        if (statement instanceof SqlSelectUnionStatement) {
            this.visit(((SqlSelectUnionStatement)statement).getLeft(), metadata);
            this.visit(((SqlSelectUnionStatement)statement).getRight(), metadata);
            return;
        }
        SqlSelectStatement stmt = (SqlSelectStatement)statement;
        // Subqueries are handed to a NestedQueryVisitor built with this visitor as parent before
        // the outer table list is rewritten.
        stmt.accept(new NestedQueryVisitor(this, errors, metadata));
        SqlCollection tables = stmt.getTables();
        boolean hasRightJoin = false;
        for (int i = 0; i < tables.size(); i++) {
            SqlTable table = (SqlTable)tables.get(i);
            if (hasRightJoin(table)) {
                hasRightJoin = true;
                // Flattening first means the right operand has no join of its own, so replacing
                // its join with the new LEFT join during the rewrite drops nothing.
                tables.set(i, rewriteRightJoin(flattenJoins(table)));
            }
        }
        // The table list is written back only when at least one entry was replaced.
        if (hasRightJoin) {
            stmt.setTables(tables);
        }
    }
    
    /**
     * Turns a chain stored as A→B→C, where each join hangs off the previously joined table, into
     * (A J1 B) J2 C. Each join keeps its own type, outer flag, each flag and condition.
     */
    private static SqlTable flattenJoins(SqlTable table) throws Exception {
        // A null table or one with no join is returned unchanged.
        if (table == null || table.getJoin() == null) {
            return table;
        }
        SqlTable flat;
        // The starting left side is the inner tree of a nested join, a rebuilt nested query
        // carrying its alias, or a plain copy of the table without its join.
        if (table.isNestedJoinTable()) {
            flat = table.getNestedJoin();
        } else if (table.isNestedQueryTable()) {
            flat = SqlTable.createNestedQueryBuilder(table.getQuery()).setAlias(table.getAlias()).build();
        } else {
            flat = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                .setAlias(table.getAlias())
                .setTableValueFunction(table.getTableValueFunction())
                .setCrossApply(table.getCrossApply())
                .setPivot(table.getPivot())
                .build();
        }
        SqlJoin join = table.getJoin();
        do {
            SqlTable jt = join.getTable();
            // Each joined table is copied with its join cleared; its join is followed as the next
            // link below.
            SqlTable ft = SqlTable.createBuilder(jt.getCatalog(), jt.getSchema(), jt.getName())
                .setAlias(jt.getAlias())
                .setJoin(null)
                .setNestedJoin(jt.getNestedJoin())
                .setQuery(jt.getQuery())
                .setTableValueFunction(jt.getTableValueFunction())
                .setCrossApply(jt.getCrossApply())
                .setPivot(jt.getPivot())
                .build();
            // Everything joined so far is wrapped as a nested join, so the next join applies to
            // the whole accumulated result.
            if (flat.hasJoin()) {
                flat = SqlTable.createNestedJoinBuilder(flat).build();
            }
            flat = ExpressionRewriter.addJoin(flat, ft, join.getJoinType(), join.hasOuter(), join.isEach(), join.getCondition());
            // The next link is read from the original joined table; the loop ends at the last
            // table in the chain.
            join = jt.getJoin();
        } while (join != null);
        return flat;
    }
    
    /**
     * Depth-first search that looks inside nested joins and then along the join chain, returning
     * true at the first RIGHT join.
     */
    private static boolean hasRightJoin(SqlTable table) {
        boolean hasRight = false;
        if (table != null && (table.hasJoin() || table.isNestedJoinTable())) {
            if (table.isNestedJoinTable()) {
                hasRight = hasRightJoin(table.getNestedJoin());
            }
            // The chain is checked only if the nested join did not already contain a right join.
            if (!hasRight && table.hasJoin()) {
                SqlJoin j = table.getJoin();
                if (JoinType.RIGHT == j.getJoinType()) {
                    hasRight = true;
                } else {
                    hasRight = hasRightJoin(j.getTable());
                }
            }
        }
        return hasRight;
    }

    // Turns "A RIGHT JOIN B" into "B LEFT JOIN A".
    private static SqlTable rewriteRightJoin(SqlTable table) throws Exception {
        // Returns the same instance when nothing is rewritten; the u != v check below relies on
        // this.
        if (table == null) return table;
        if (table.hasJoin() || table.isNestedJoinTable()) {
            // Right joins inside a nested join are rewritten first, and the outer table is rebuilt
            // only if the inner tree changed.
            if (table.isNestedJoinTable()) {
                SqlTable u = table.getNestedJoin();
                SqlTable v = rewriteRightJoin(u);
                if (u != v) {
                    table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                                          .setAlias(table.getAlias())
                                          .setJoin(table.getJoin())
                                          .setNestedJoin(v)
                                          .setQuery(table.getQuery())
                                          .setTableValueFunction(table.getTableValueFunction())
                                          .setCrossApply(table.getCrossApply())
                                          .setPivot(table.getPivot())
                                          .build();
                }
            }
            if (table.getJoin() != null) {
                SqlJoin join = table.getJoin();
                // Only this table's own join is swapped; deeper joins are reached through the
                // recursive calls on nested joins.
                if (JoinType.RIGHT == join.getJoinType()) {
                    SqlTable t2 = join.getTable();
                    // A nested join on the right side is rewritten before it becomes the new outer
                    // table.
                    if (t2.isNestedJoinTable()) {
                        t2 = rewriteRightJoin(t2);
                    }
                    // The old left side is rebuilt without its join, keeping its kind: nested
                    // join, nested query with name and alias, table-valued function with alias, or
                    // a plain table copy.
                    SqlTable lt;
                    if (table.isNestedJoinTable()) {
                        lt = SqlTable.createNestedJoinBuilder(table.getNestedJoin()).build();
                    } else if (table.isNestedQueryTable()) {
                        lt = SqlTable.createBuilder(table.getName())
                            .setQuery(table.getQuery())
                            .setAlias(table.getAlias())
                            .build();
                    } else if (table.isFunctionValueTable()) {
                        SqlTableValues tvf = table.getTableValueFunction();
                        lt = SqlTable.createBuilder(tvf.getName())
                            .setTableValueFunction(tvf)
                            .setAlias(table.getAlias())
                            .build();
                    } else {
                        lt = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                            .setAlias(table.getAlias())
                            .setJoin(null)
                            .setNestedJoin(table.getNestedJoin())
                            .setQuery(table.getQuery())
                            .setTableValueFunction(table.getTableValueFunction())
                            .setCrossApply(table.getCrossApply())
                            .setPivot(table.getPivot())
                            .build();
                    }
                    // The condition and the each and outer flags carry over unchanged; only the
                    // type and operand order change.
                    SqlJoin nj = new SqlJoin(JoinType.LEFT,
                            lt,
                            join.getCondition(),
                            join.isEach(),
                            join.hasOuter());
                    // Example: A RIGHT JOIN B ON c becomes B LEFT JOIN A ON c, with B keeping its
                    // alias and other attributes.
                    table = SqlTable.createBuilder(t2.getCatalog(), t2.getSchema(), t2.getName())
                                    .setAlias(t2.getAlias())
                                    .setJoin(nj)
                                    .setNestedJoin(t2.getNestedJoin())
                                    .setQuery(t2.getQuery())
                                    .setTableValueFunction(t2.getTableValueFunction())
                                    .setCrossApply(t2.getCrossApply())
                                    .setPivot(t2.getPivot())
                                    .build();
                }
            }
        }
        return table;
    }
}
