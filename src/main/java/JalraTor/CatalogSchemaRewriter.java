/*
 * Rewrites the table qualifiers of a parsed SQL statement under one of six numbered modes: remove
 * catalog and schema, move the catalog into the schema slot, fill in a configured catalog or
 * schema, or leave tables alone. For a union, visit recurses into both sides. For a query it
 * rewrites the columns, each FROM table with its joins, HAVING and WHERE. For any other statement
 * it rewrites the target table and, for an update, its FROM list. rewriteTable walks each table's
 * join chain and reuses visit for nested joins by wrapping them in a temporary select. The nested
 * TableQualifier does the per-table work and also serves ExpressionRewriter as the rule for column
 * references. setCatalog and setSchema must be called before visit for the configured values to be
 * applied.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;

final class CatalogSchemaRewriter extends MetadataVisitor
{
    /**
     * One of the mode constants; 1 and 2 take the stripQualifiers path everywhere, every other
     * value takes applyCatalogSchema.
     */
    private int mode;
    private TableQualifier mapper;
    /**
     * Catalog added in modes 4 and 5; null until setCatalog is called.
     */
    private String catalog = null;
    /**
     * Schema added to unqualified source tables in modes 3 and 4 unless setSchema replaces it.
     */
    private String schema = "DefaultSchema";
    // Rewrite modes for table qualifiers
    public static final int MODE_STRIP_QUALIFIERS = 1;
    /**
     * A table with a catalog gets that catalog as its schema and loses its old schema; a table
     * with only a schema is left as it is.
     */
    public static final int MODE_CATALOG_AS_SCHEMA = 2;
    /**
     * Unqualified source tables get the configured schema; tables that already have a qualifier
     * are left as they are.
     */
    public static final int MODE_ADD_SCHEMA = 3;
    /**
     * Schema-only tables get the catalog, and unqualified source tables get both catalog and
     * schema.
     */
    public static final int MODE_ADD_CATALOG_AND_SCHEMA = 4;
    /**
     * Only tables with a schema but no catalog get the catalog; unqualified tables are left alone.
     */
    public static final int MODE_ADD_CATALOG = 5;
    /**
     * Both TableQualifier helpers return tables unchanged in this mode.
     */
    public static final int MODE_UNCHANGED = 6;
    /**
     * Only modes 1 and 2 build a column mapper in their own mode; every other mode gets a mapper
     * in mode 6, whose matches never returns true, so column references are left alone in those
     * modes.
     */
    public CatalogSchemaRewriter(final MetadataVisitor parent, final int mode) {
        super(parent, null);
        this.mode = mode;
        if (mode == 1 || mode == 2) {
            this.mapper = new TableQualifier(mode);
        }
        else {
            this.mapper = new TableQualifier(6);
        }
    }
    
    /**
     * Sets the catalog on both this visitor and the column mapper so table and column rewrites
     * agree; returns this for chaining.
     */
    public CatalogSchemaRewriter setCatalog(final String catalog) {
        this.catalog = catalog;
        this.mapper.setCatalog(catalog);
        return this;
    }
    
    public CatalogSchemaRewriter setSchema(final String schema) {
        this.schema = schema;
        this.mapper.setSchema(schema);
        return this;
    }
    
    @Override
    public void visit(final SqlStatement statement, final IDataMetadata metadata) throws Exception {
        // A union has no table of its own; each side is visited in turn and rewritten in place.
        if (statement instanceof SqlSelectUnionStatement) {
            this.visit(((SqlSelectUnionStatement)statement).getLeft(), metadata);
            this.visit(((SqlSelectUnionStatement)statement).getRight(), metadata);
        }
        else if (statement instanceof SqlQueryStatement || statement.getTable() == null) {
            // Nested queries go to a NestedQueryVisitor built with this rewriter as its parent. A
            // statement without a table stops after that step.
            statement.accept(new NestedQueryVisitor(this, this.errors, metadata));
            if (null == statement.getTable()) {
                return;
            }
            final SqlSelectStatement selectStatement = (SqlSelectStatement)statement;
            final SqlCollection<SqlColumn> cols = selectStatement.getColumns();
            final SqlCollection<SqlColumn> newCols = new SqlCollection<SqlColumn>();
            // Columns are rewritten only in modes 1 and 2, and the column list is replaced as a
            // whole. For example, in mode 1 a column whose table is sch.orders ends up referring
            // to plain orders.
            if (this.mode == 1 || this.mode == 2) {
                for (final SqlColumn c : cols) {
                    newCols.add((SqlColumn)ExpressionRewriter.rewriteExpression(c, null, this.mapper));
                }
                selectStatement.setColumns(newCols);
            }
            // Each FROM table is replaced in place, and the first is also stored as the
            // statement's main table so getTable and getTables stay in step.
            for (int index = 0; index < selectStatement.getTables().size(); ++index) {
                final SqlTable t = this.rewriteTable(selectStatement.getTables().get(index));
                selectStatement.getTables().set(index, t);
                if (0 == index) {
                    selectStatement.setTable(t);
                }
            }
            if (selectStatement.getHavingClause() != null) {
                final SqlExpression newExpression = ExpressionRewriter.rewriteExpression(selectStatement.getHavingClause(), null, this.mapper);
                // The clause is replaced only when ExpressionRewriter returned a different object,
                // meaning something was rewritten.
                if (newExpression != selectStatement.getHavingClause()) {
                    selectStatement.setHavingClause((SqlConditionNode)newExpression);
                }
            }
            if (selectStatement.getCriteria() != null) {
                final SqlExpression newExpression = ExpressionRewriter.rewriteExpression(selectStatement.getCriteria(), null, this.mapper);
                if (newExpression != selectStatement.getCriteria()) {
                    selectStatement.setCriteria((SqlConditionNode)newExpression);
                }
            }
        }
        else {
            // For a statement with a target table that is not a query, only that table is
            // rewritten, plus the FROM list of an update.
            SqlTable t2 = statement.getTable();
            if (this.mode == 1 || this.mode == 2) {
                t2 = TableQualifier.stripQualifiers(this.mode, t2);
                statement.setTable(t2);
            }
            else {
                t2 = TableQualifier.applyCatalogSchema(this.mode, t2, this.catalog, this.schema);
                statement.setTable(t2);
            }
            if (statement instanceof SqlUpdateStatement) {
                final SqlCollection<SqlTable> fromClause = ((SqlUpdateStatement)statement).getFromClause();
                // An absent or empty FROM list is left as it is; otherwise every entry is
                // rewritten into a new list.
                if (fromClause != null && fromClause.size() > 0) {
                    final SqlCollection<SqlTable> newTables = new SqlCollection<SqlTable>();
                    for (final SqlTable table : fromClause) {
                        newTables.add(this.rewriteTable(table));
                    }
                    ((SqlUpdateStatement)statement).setFromClause(newTables);
                }
            }
        }
    }
    
    /**
     * Rewrites one FROM entry: first its own qualifiers, then its nested join, then each table and
     * join condition along its join chain. Changes are made by building new tables and joins and
     * splicing them in with replaceJoin, so the returned table may be a different object from the
     * argument.
     */
    private SqlTable rewriteTable(SqlTable table) throws Exception {
        if (this.mode == 1 || this.mode == 2) {
            table = TableQualifier.stripQualifiers(this.mode, table);
        }
        else {
            table = TableQualifier.applyCatalogSchema(this.mode, table, this.catalog, this.schema);
        }
        if (table.getNestedJoin() != null) {
            // The nested join is wrapped in a select with no columns and null metadata so visit
            // can rewrite it with the ordinary query logic.
            final SqlSelectStatement shim = new SqlSelectStatement(null);
            shim.setTable(table.getNestedJoin());
            shim.setColumns(new SqlCollection<SqlColumn>());
            this.visit(shim, null);
            if (table.getNestedJoin() != shim.getTable()) {
                // The table is rebuilt around the rewritten nested join, keeping name, alias,
                // join, cross apply and pivot, with catalog and schema left null.
                table = SqlTable.createBuilder(null, null, table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(shim.getTable()).setQuery(null).setTableValueFunction(null).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
            }
        }
        // Steps from each join to the next join of its table, reading the original chain while the
        // table variable holds the updated tree.
        for (SqlJoin join = table.getJoin(); join != null; join = join.getTable().getJoin()) {
            final SqlTable joinTable = join.getTable();
            final SqlConditionNode joinCOnditions = join.getCondition();
            // Join conditions go through the mapper, which changes nothing outside modes 1 and 2.
            final SqlConditionNode newJoinConditions = (SqlConditionNode)ExpressionRewriter.rewriteExpression(joinCOnditions, null, this.mapper);
            SqlTable newJoinTable = null;
            if (this.mode == 1 || this.mode == 2) {
                newJoinTable = TableQualifier.stripQualifiers(this.mode, joinTable);
            }
            else {
                newJoinTable = TableQualifier.applyCatalogSchema(this.mode, joinTable, this.catalog, this.schema);
            }
            SqlJoin currentJoin = join;
            // A new join is built only when the table or the condition changed, keeping join type
            // and the each and outer flags. currentJoin tracks whichever join is now in the tree
            // so the nested-join step replaces the right one.
            if (newJoinTable != joinTable || newJoinConditions != joinCOnditions) {
                currentJoin = new SqlJoin(join.getJoinType(), newJoinTable, newJoinConditions, join.isEach(), join.hasOuter());
                table = ExpressionRewriter.replaceJoin(table, join, currentJoin);
            }
            if (joinTable.getNestedJoin() != null) {
                final SqlSelectStatement shim2 = new SqlSelectStatement(null);
                shim2.setColumns(new SqlCollection<SqlColumn>());
                shim2.setTable(joinTable.getNestedJoin());
                this.visit(shim2, null);
                if (joinTable.getNestedJoin() != shim2.getTable()) {
                    final SqlTable newTable = SqlTable.createBuilder(null, null, joinTable.getName()).setAlias(joinTable.getAlias()).setJoin(joinTable.getJoin()).setNestedJoin(shim2.getTable()).setQuery(null).setTableValueFunction(null).setCrossApply(joinTable.getCrossApply()).setPivot(joinTable.getPivot()).build();
                    // This uses the join condition rewritten just above and replaces the join
                    // currently in the tree.
                    final SqlJoin newJoin = new SqlJoin(join.getJoinType(), newTable, newJoinConditions, join.isEach(), join.hasOuter());
                    table = ExpressionRewriter.replaceJoin(table, currentJoin, newJoin);
                }
            }
        }
        return table;
    }
    
    /**
     * Per-table qualifier rules, called statically for FROM and target tables. An instance is also
     * handed to ExpressionRewriter, which uses matches to pick column references and combine to
     * rewrite them.
     */
    static class TableQualifier implements SqlExpressionOperations
    {
        private int mode;
        private String catalog;
        private String schema;
        
        public TableQualifier(final int mode) {
            this.catalog = null;
            this.schema = null;
            this.mode = mode;
        }
        
        public void setCatalog(final String catalog) {
            this.catalog = catalog;
        }
        
        public void setSchema(final String schema) {
            this.schema = schema;
        }
        
        @Override
        public boolean matches(final SqlExpression e, final SqlExpression parentCondition) {
            if (!(e instanceof SqlGeneralColumn)) {
                return false;
            }
            final SqlTable t = ((SqlGeneralColumn)e).getTable();
            if (t != null && (t.getCatalog() == null || t.getSchema() == null) && this.mode == 4) {
                return true;
            }
            if (t != null && t.getCatalog() == null && t.getSchema() == null && this.mode == 3) {
                return true;
            }
            if (t != null && (this.mode == 1 || this.mode == 2)) {
                return true;
            }
            return false;
        }
        
        @Override
        public SqlExpression combine(final SqlExpression e, final SqlExpression parentCondition) {
            final SqlGeneralColumn c = (SqlGeneralColumn)e;
            SqlTable newTbl = null;
            if (this.mode == 1 || this.mode == 2) {
                newTbl = stripQualifiers(this.mode, c.getTable());
            }
            else {
                newTbl = applyCatalogSchema(this.mode, c.getTable(), this.catalog, this.schema);
            }
            if (newTbl != c.getTable()) {
                return new SqlGeneralColumn(newTbl, c.getColumnName(), c.getAlias(), c.getValueExpr(), c.hasAlias());
            }
            return c;
        }
        
        /**
         * Mode 1 drops both qualifiers. Mode 2 turns cat.sch.t into a table whose schema is cat
         * and which has no catalog, and leaves sch.t as it is. Unqualified tables and other modes
         * return the argument itself. Rebuilt tables keep alias, join, cross apply and pivot, but
         * not nested join, query or table-valued function.
         */
        public static SqlTable stripQualifiers(final int mode, final SqlTable from) {
            if (from.getCatalog() == null && from.getSchema() == null) {
                return from;
            }
            if (from.getCatalog() != null) {
                if (mode == 1) {
                    return SqlTable.createBuilder(null, null, from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
                }
                if (mode == 2) {
                    return SqlTable.createBuilder(null, from.getCatalog(), from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
                }
            }
            else if (from.getSchema() != null && mode == 1) {
                return SqlTable.createBuilder(null, null, from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
            }
            return from;
        }
        
        /**
         * Fills in missing qualifiers. A schema-only table gets the given catalog in modes 4 and
         * 5. An unqualified source table gets catalog and schema in mode 4, or just the schema in
         * mode 3. E.g. in mode 4 with catalog C and schema S, orders becomes C.S.orders and
         * dbo.orders becomes C.dbo.orders. Tables that already have a catalog, unqualified
         * non-source tables and all other modes come back unchanged.
         */
        public static SqlTable applyCatalogSchema(final int mode, final SqlTable from, final String catalog, final String schema) {
            if (from.getCatalog() == null && from.getSchema() != null) {
                if (mode == 4) {
                    return SqlTable.createBuilder(catalog, from.getSchema(), from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
                }
                if (mode == 5) {
                    return SqlTable.createBuilder(catalog, from.getSchema(), from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
                }
            }
            if (from.getCatalog() == null && from.getSchema() == null && from.isSourceTable()) {
                if (mode == 4) {
                    return SqlTable.createBuilder(catalog, schema, from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
                }
                if (mode == 3) {
                    return SqlTable.createBuilder(null, schema, from.getName()).setAlias(from.getAlias()).setJoin(from.getJoin()).setNestedJoin(null).setQuery(null).setTableValueFunction(null).setCrossApply(from.getCrossApply()).setPivot(from.getPivot()).build();
                }
            }
            return from;
        }
    }
}
