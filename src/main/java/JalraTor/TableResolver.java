/*
 * Walks a parsed SQL statement and fills in missing catalog and schema names on table references,
 * looking them up in the supplied metadata among tables first and then among views. For a select,
 * the main table and the tables in its join chain are resolved, and nested queries go to a
 * NestedQueryVisitor. Both sides of a union are visited in turn. Insert, update and delete resolve
 * their target table and then visit any select they carry. Names from the WITH clause are
 * collected on the first visit and left unresolved, and a lookup matching several tables or
 * several views throws an ambiguity error.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlXsertStatement;
import cdata.sql.TableInfo;

import java.util.HashSet;
import java.util.List;

/**
 * This is the visitor that will resolve fully qualified table names
 * for all the tables in the Sql tree
 */
public class TableResolver extends MetadataVisitor {

    /**
     * Lower-cased WITH-clause names taken on the first visit and shared by every later visit on
     * this resolver, including union sides and nested joins.
     */
    private HashSet<String> cteNames = null;

    public TableResolver(MetadataVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement node, IDataMetadata metaData) throws Exception {

        // Only the first visit reads a WITH clause, so a resolver reused for a second statement
        // keeps the first statement's names.
        if (this.cteNames == null) {
            cteNames = collectCteNames(node.getWithClause());
        }

        if (node instanceof SqlQueryStatement) {
            if (node instanceof SqlSelectUnionStatement) {
                // Each side is visited recursively, so nested unions are covered; the union node
                // has no table of its own to resolve.
                visit(((SqlSelectUnionStatement)node).getLeft(), metaData);
                visit(((SqlSelectUnionStatement)node).getRight(), metaData);
                return;
            }
            SqlSelectStatement stmt = (SqlSelectStatement)node;
            // Nested queries are visited even when metaData is null; only the table resolution
            // below needs metadata.
            node.accept(new NestedQueryVisitor(this, this.errors, metaData));
            if (metaData == null) {
                return;
            }
            SqlTable table = stmt.getTable();
            if (table == null) {
                return;
            }
            // Table-valued function calls have no catalog or schema to look up.
            if (table.isFunctionValueTable()) {
                return;
            }
            SqlTable newTable = this.resolveTable(table, metaData);
            SqlTable joinTable;
            // Each step reads the next join from the table just resolved, so the walk follows the
            // resolved chain rather than the original one.
            for (SqlJoin nextJoin = newTable.getJoin(); nextJoin != null; nextJoin = joinTable.getJoin()) {
                joinTable = this.resolveTable(nextJoin.getTable(), metaData);
                // A join is rebuilt only when resolution returned a different table object,
                // keeping its join type, condition and flags.
                if (joinTable != nextJoin.getTable()) {
                    //build the new join
                    newTable = ExpressionRewriter.replaceJoin(newTable, nextJoin, new SqlJoin(nextJoin.getJoinType(), joinTable, nextJoin.getCondition(),
                            nextJoin.isEach(), nextJoin.hasOuter()));
                }
            }
            // The head table, possibly rebuilt with new joins, replaces the statement's table.
            stmt.setTable(newTable);
        } else if (node instanceof SqlXsertStatement || node instanceof SqlUpdateStatement || node instanceof SqlDeleteStatement) {
            // The target table is resolved before any select attached to the statement is visited.
            node.setTable(resolveTable(node.getTable(), metaData));
            SqlQueryStatement query = null;
            if (node instanceof SqlXsertStatement) {
                query = ((SqlXsertStatement)node).getSelect();
            } else if (node instanceof SqlUpdateStatement) {
                query = ((SqlUpdateStatement)node).getSelect();
            } else {
                query = ((SqlDeleteStatement)node).getSelect();
            }

            if (query != null) {
                visit(query, metaData);
            }
        }

    }

    /**
     * Resolves the catalog and schema of a table, also inside nested joins.
     */
    private SqlTable resolveTable(SqlTable table, IDataMetadata metadata) throws Exception {

        // The inner join tree is wrapped in a temporary select with no columns and visited, so it
        // goes through the same join-chain resolution as a normal select.
        if (table.isNestedJoinTable()) {
            //nested joins are processed like the joins of a select statement
            SqlSelectStatement tempSelect = new SqlSelectStatement(null);
            tempSelect.setTable(table.getNestedJoin());
            tempSelect.setColumns(new SqlCollection<>());
            visit(tempSelect, metadata);

            // The wrapper is rebuilt only if the visit replaced the inner table, keeping the outer
            // name, alias and join.
            if (table.getNestedJoin() != tempSelect.getTable()) {
                //build the table again
                table = SqlTable.createBuilder(null, null, table.getName())
                        .setAlias(table.getAlias())
                        .setJoin(table.getJoin())
                        .setNestedJoin(tempSelect.getTable())
                        .setQuery(null)
                        .setTableValueFunction(null)
                        .build();
            }

            return table;
        }

        // Derived tables and CTE references are returned unchanged.
        if (!table.isNestedQueryTable() && !isCteReference(table)) {
            String catalog = table.getCatalog();
            String schema = table.getSchema();
            String name = table.getName();

            //try to resolve the schema/catalog names
            if (catalog == null || schema == null) {

                TableInfo[] info = null;

                // The lookup passes the table's own catalog and schema, null where missing, with
                // the name; a reference that already has both skips every lookup.
                info = metadata.getTableMetadata(table.getCatalog(), table.getSchema(), name);

                TableInfo ni = null;
                ni = pickTableInfo(table, info);

                // Views are searched only when no single table matched; several matching tables
                // would already have thrown.
                if (ni == null) {
                    //try again but now get only views
                    info = metadata.getViewMetadata(table.getCatalog(), table.getSchema(), name);

                    ni = pickTableInfo(table, info);
                }

                // The builder copies the table and takes both catalog and schema from the match;
                // with no match the table is returned as it was.
                if (ni != null) {
                    table = new SqlTable.Builder(table)
                            .setCatalog(ni.getCatalogName())
                            .setSchema(ni.getSchemaName())
                            .build();
                }
            }
        }

        return table;
    }

    private static TableInfo pickTableInfo(SqlTable table, TableInfo[] info) throws Exception {

        // E.g. a name found in two schemas throws, a single match is returned, and zero matches or
        // a null array return null.
        if ((info != null) && (info.length > 1)) {
            //if you have more than one table with the same name
            //then this table is ambiguous
            throw ErrorFactory4.create("Table Ambiguous Exception",
                    "Table '{0}' is ambiguous.",
                    table.getFullName());
        }

        if ((info != null) && (info.length == 1)) {
            return info[0];
        }

        return null;
    }

    private HashSet<String> collectCteNames(SqlCollection<SqlCommonTableExpression> cteCollection) {
        HashSet<String> ret = new HashSet<String>();
        if (cteCollection != null) {
            for (int x = 0; x < cteCollection.size(); x++) {
                // Lower-casing here, together with lower-casing the table name in isCteReference,
                // makes the CTE match case-insensitive.
                ret.add(cteCollection.get(x).getName().toLowerCase());
            }
        }

        return ret;
    }

    private boolean isCteReference(SqlTable table) {
        // Only a simple, unqualified reference can match a CTE name; a schema-qualified reference
        // with the same name is still resolved through the metadata.
        return SqlUtilities.isSimpleTable(table)
                && table.getCatalog() == null
                && table.getSchema() == null
                && cteNames.contains(table.getName().toLowerCase());
    }
}
