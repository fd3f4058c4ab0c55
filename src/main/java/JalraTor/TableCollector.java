/*
 * A visitor that walks a parsed SQL query and gathers into the given collection the tables it
 * references, as chosen by the ITableMatch. accept decides whether a table or part is added, and
 * create builds the entry that is added. unwind decides whether to descend into nested queries,
 * nested joins and EXISTS or IN subqueries. Nested queries and joins are collected by a fresh
 * collector and appended afterwards, while condition subqueries feed this collector directly.
 * Visiting a common table expression replaces entries already collected under its name with tables
 * bound to its query.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

public final class TableCollector implements ISqlQueryVisitor {
    /**
     * The collection is owned by the caller. It is only appended to, except when a common table
     * expression replaces entries by name.
     */
    private final SqlCollection<SqlTable> tables;
    private final ITableMatch tableMatch;

    public TableCollector(SqlCollection<SqlTable> sqlCollection, ITableMatch iTableMatch) {
        this.tables = sqlCollection;
        this.tableMatch = iTableMatch;
    }

    @Override // cdata.sql.ISqlQueryVisitor
    public void visit(SqlTable sqlTable) throws ConnectorException {
        // Exactly one of the three branches runs for each table; joins and a pivot are then
        // handled for every kind.
        if (sqlTable.isNestedQueryTable()) {
            if (this.tableMatch.accept(sqlTable, TablePartType.NestedQuery)) {
                // The entry added is whatever create returns, not necessarily the table itself.
                this.tables.add(this.tableMatch.create(sqlTable, TablePartType.NestedQuery));
            }
            if (this.tableMatch.unwind(sqlTable, TablePartType.NestedQuery)) {
                SqlQueryStatement query = sqlTable.getQuery();
                // A separate collection gathers the subquery's tables, so they are appended in one
                // block after this table's own entry.
                SqlCollection sqlCollection = new SqlCollection();
                TableCollector tableCollector = new TableCollector(sqlCollection, this.tableMatch);
                try {
                    query.accept(tableCollector);
                } catch (Exception e) {
                    // Any failure in the nested walk is rethrown as a ConnectorException that
                    // carries only the message text.
                    throw new ConnectorException("TableCollector", StringUtils3.errorMessage(e));
                }
                this.tables.addAll(sqlCollection);
            }
        } else if (sqlTable.isNestedJoinTable()) {
            if (this.tableMatch.accept(sqlTable, TablePartType.NestedJoin)) {
                this.tables.add(this.tableMatch.create(sqlTable, TablePartType.NestedJoin));
            }
            if (this.tableMatch.unwind(sqlTable, TablePartType.NestedJoin)) {
                SqlTable nestedJoin = sqlTable.getNestedJoin();
                SqlCollection nestedTables = new SqlCollection();
                TableCollector nestedCollector = new TableCollector(nestedTables, this.tableMatch);
                try {
                    nestedJoin.accept(nestedCollector);
                } catch (Exception e2) {
                    throw new ConnectorException("TableCollector", StringUtils3.errorMessage(e2));
                }
                this.tables.addAll(nestedTables);
            }
        } else {
            // A table-valued function is reported as TVF and any other table as SimpleTable; the
            // two checks exclude each other.
            if (!sqlTable.isFunctionValueTable() && this.tableMatch.accept(sqlTable, TablePartType.SimpleTable)) {
                this.tables.add(this.tableMatch.create(sqlTable, TablePartType.SimpleTable));
            }
            if (sqlTable.isFunctionValueTable() && this.tableMatch.accept(sqlTable, TablePartType.TVF)) {
                this.tables.add(this.tableMatch.create(sqlTable, TablePartType.TVF));
            }
            // Cross applies form a chain, and each link's pseudo table is offered as a
            // SimpleTable.
            for (SqlCrossApply crossApply = sqlTable.getCrossApply(); crossApply != null; crossApply = crossApply.getCrossApply()) {
                SqlTable pseudoTable = crossApply.getPseudoTable();
                if (this.tableMatch.accept(pseudoTable, TablePartType.SimpleTable)) {
                    this.tables.add(this.tableMatch.create(pseudoTable, TablePartType.SimpleTable));
                }
            }
        }
        if (sqlTable.hasJoin()) {
            // Joined tables are visited by this same collector, so a chain of joins is walked
            // recursively and added in join order.
            visit(sqlTable.getJoin().getTable());
        }
        SqlPIVOT pivot = sqlTable.getPivot();
        // A pivot yields an entry only when it has an alias, which names the pseudo table.
        if (pivot != null && !StringUtils3.isNullOrEmpty(pivot.getAlias())) {
            SqlTable createPseudoTable = SqlTable.createPseudoTable(pivot.getAlias());
            if (this.tableMatch.accept(createPseudoTable, TablePartType.Pivot)) {
                this.tables.add(this.tableMatch.create(createPseudoTable, TablePartType.Pivot));
            }
        }
    }

    /**
     * These visits add nothing.
     */
    @Override // cdata.sql.ISqlQueryVisitor
    public void visit(SqlStatement sqlStatement) throws ConnectorException {
    }

    @Override // cdata.sql.ISqlQueryVisitor
    public void visit(SqlColumn sqlColumn) throws ConnectorException {
    }

    @Override // cdata.sql.ISqlQueryVisitor
    public void visit(SqlConditionNode sqlConditionNode) throws ConnectorException {
        SqlQueryStatement subQuery;
        if (sqlConditionNode instanceof SqlConditionExists) {
            subQuery = ((SqlConditionExists) sqlConditionNode).getSubQuery();
        } else if (sqlConditionNode instanceof SqlConditionInSelect) {
            subQuery = ((SqlConditionInSelect) sqlConditionNode).getRightQuery();
        } else {
            // Other condition kinds carry no subquery and are ignored.
            return;
        }
        // unwind is asked about a nested-query table built around the subquery, so the same rule
        // applies as for subqueries in FROM. The subquery is then walked by this collector, which
        // adds its tables directly.
        if (this.tableMatch.unwind(SqlTable.createNestedQueryBuilder(subQuery).build(), TablePartType.NestedQuery)) {
            try {
                subQuery.accept(this);
            } catch (Exception e) {
                throw new ConnectorException("TableCollector", StringUtils3.errorMessage(e));
            }
        }
    }

    @Override // cdata.sql.ISqlQueryVisitor
    public void visit(SqlCommonTableExpression sqlCommonTableExpression) throws ConnectorException {
        // The loop runs backwards, so removeAt does not shift entries not yet checked, and the
        // replacements appended at the end are never revisited. Replaced entries move to the end
        // of the collection and keep their alias.
        String name = sqlCommonTableExpression.getName();
        // Replace tables that refer to the CTE by name with tables bound to the CTE's query
        for (int size = this.tables.size() - 1; size >= 0; size--) {
            SqlTable sqlTable = this.tables.get(size);
            if (StringUtils3.areEqual(sqlTable.getName(), name)) {
                this.tables.removeAt(size);
                this.tables.add(SqlTable.createBuilder(sqlTable.getName()).setQuery(sqlCommonTableExpression.getQuery()).setAlias(sqlTable.getAlias()).build());
            }
        }
    }
}
