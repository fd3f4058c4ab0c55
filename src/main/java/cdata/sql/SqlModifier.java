/*
 * Walks a parsed SQL statement tree so that subclasses can replace, rebuild or delete nodes by
 * overriding the protected modify hooks. Each node-level hook returns the very same object when
 * nothing below it changed and a new object when something did, so every caller detects change by
 * reference comparison and rebuilds only the path above a change. Statement-level methods write
 * changed parts back through setters and return whether anything changed. modifyScoped saves the
 * current statement and clause on statusStack, walks the statement, then restores them, so nested
 * subqueries leave the outer context intact. The clause field is set before each section is
 * walked, so an overriding hook can tell which section a node belongs to.
 */
package cdata.sql;

import JalraTor.ErrorFactory4;

import java.util.Stack;

public abstract class SqlModifier {

    /**
     * Section of the current statement being walked, read by overriding hooks; it starts as NONE
     * and is restored when each scoped walk ends.
     */
    public CLAUSE_TYPE clause;
    /**
     * Statement currently being walked; it is null before the first modifyScoped call, and that
     * null is what the first pushed status saves.
     */
    public SqlStatement statement;
    /**
     * One entry per active modifyScoped call, holding the outer statement and clause to restore
     * when the nested walk returns.
     */
    public Stack<SqlModifierStatus> statusStack;

    public SqlModifier() {
        clause = CLAUSE_TYPE.NONE;
        statusStack = new Stack<SqlModifierStatus>();
    }

    /**
     * Entry point: walks the statement held by the parser and returns true when any part was
     * replaced; changed sections are written back into that statement object.
     */
    public boolean modify(SqlParser parser) throws Exception {
        return modifyScoped(parser.getStatement());
    }

    /**
     * Default keeps the definition; an override that returns another object makes modifyCollection
     * report a change, and returning null drops the definition from the list.
     */
    protected SqlColumnDefinition modifyColumnDefinition(final SqlColumnDefinition columnDef) throws Exception {
        return columnDef;
    }

    /**
     * The CTE query is rewritten in place through modifyScoped and the CTE itself is returned, so
     * a change inside its query does not count as a change of the WITH list.
     */
    protected SqlCommonTableExpression modifyCommonTableExpression(final SqlCommonTableExpression commonTable) throws Exception {
        modifyScoped(commonTable.getQuery());
        return commonTable;
    }

    protected SqlColumn modifyColumn(final SqlColumn column) throws Exception {
        // Formula columns are rebuilt only when at least one parameter came back as a different
        // object; otherwise control falls through and the original column is returned.
        if (column instanceof SqlFormulaColumn) {
            SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
            SqlCollection<SqlExpression> list = formulaColumn.getParameters();
            SqlCollection<SqlExpression> newList = new SqlCollection<SqlExpression>();
            boolean changed = false;
            for (SqlExpression expr : list) {
                SqlExpression newExpr = modifyExpression(expr);
                if (newExpr != expr)
                    changed = true;
                newList.add(newExpr);
            }
            if (changed) {
                SqlCollection<SqlExpression> parameters = newList;
                // Checked inside the formula branch so that the rebuilt object keeps the analytic
                // type together with its null policy.
                if (column instanceof SqlAnalyticFormulaColumn) {
                    SqlAnalyticFormulaColumn analyticFormula = (SqlAnalyticFormulaColumn) column;
                    return new SqlAnalyticFormulaColumn(analyticFormula.getColumnName(), analyticFormula.getAlias(), parameters, analyticFormula.hasAlias(), analyticFormula.getOverClause(), analyticFormula.getNullPolicy());
                }
                else
                    return new SqlFormulaColumn(formulaColumn.getColumnName(), formulaColumn.getAlias(), parameters, formulaColumn.hasAlias(), formulaColumn.getOverClause());
            }
        } else if (column.getValueExpr() != null) {
            // A changed value expression produces a SqlGeneralColumn built from the column name
            // and the new expression only.
            SqlExpression expr = column.getValueExpr();
            SqlExpression newExpr = modifyExpression(expr);
            if (expr != newExpr) {
                return new SqlGeneralColumn(column.getColumnName(), newExpr);
            }
        } else if (column instanceof SqlOperationColumn) {
            SqlOperationColumn operationColumn = (SqlOperationColumn) column;
            SqlExpression expr = operationColumn.getExpr();
            // The replacement is cast to SqlOperationExpression, so a hook returning any other
            // expression type for an operation column throws ClassCastException.
            SqlExpression newExpr = modifyExpression(expr);
            if (expr != newExpr) {
                if (operationColumn.hasAlias())
                    return new SqlOperationColumn(operationColumn.getAlias(), (SqlOperationExpression) newExpr);
                else
                    return new SqlOperationColumn((SqlOperationExpression) newExpr);
            }
        }
        return column;
    }

    /**
     * Rewrites every value and, when present, every entry of the column list; a single flag covers
     * both lists, so a change in either rebuilds the whole object with both new lists.
     */
    protected SqlTableValues modifyTableValues(final SqlTableValues tableValues) throws Exception {
        SqlCollection<SqlExpression> list = tableValues.getValues();
        SqlCollection<SqlExpression> newList = new SqlCollection<SqlExpression>();
        boolean changed = false;

        for (SqlExpression expr : list) {
            SqlExpression newExpr = modifyExpression(expr);
            if (newExpr != expr)
                changed = true;
            newList.add(newExpr);
        }

        // Stays null when the source has no column list, and that null is passed on to the rebuilt
        // object.
        SqlCollection<SqlExpression> newColumnList = null;
        if (tableValues.getColumns() != null) {

            SqlCollection<SqlExpression> columnList = tableValues.getColumns();
            newColumnList = new SqlCollection<SqlExpression>();
            for (SqlExpression expr : columnList) {
                SqlExpression newExpr = modifyExpression(expr);
                if (newExpr != expr)
                    changed = true;
                newColumnList.add(newExpr);
            }
        }

        if (changed) {
            return new SqlTableValues(tableValues.getName(), tableValues.getAlias(), newList, newColumnList);
        } else {
            return tableValues;
        }
    }

    /**
     * Null passes through unchanged. The nested query is rewritten in place and never replaces the
     * table; the nested join, the join and the table-value function are then visited in that
     * order, each step reading from the table the previous step may have rebuilt, so several
     * changes accumulate into the final result.
     */
    protected SqlTable modifyTable(SqlTable table) throws Exception {

        if (table == null)
            return table;

        if (table.isNestedQueryTable()) {
            SqlQueryStatement query = table.getQuery();
            modifyScoped(query);
        }

        if (table.isNestedJoinTable()) {
            final SqlTable nestedJoinTable = table.getNestedJoin();
            SqlTable newNestedJoinTable = modifyTable(nestedJoinTable);
            if (nestedJoinTable != newNestedJoinTable) {
                // The builder copies every other part from the current table so that only the
                // nested join is swapped.
                table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                        .setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(newNestedJoinTable)
                        .setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction())
                        .setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
            }
        }
        if (table.hasJoin()) {
            SqlJoin join = table.getJoin();
            SqlJoin newJoin = modifyJoin(join);
            if (join != newJoin) {
                table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                        .setAlias(table.getAlias()).setJoin(newJoin).setNestedJoin(table.getNestedJoin())
                        .setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction())
                        .setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
            }
        }
        if (table.getTableValueFunction() != null) {
            SqlTableValues tableValueFunction = table.getTableValueFunction();
            SqlTableValues newTableValueFunction = modifyTableValues(tableValueFunction);
            if (newTableValueFunction != tableValueFunction) {
                table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                        .setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin())
                        .setQuery(table.getQuery()).setTableValueFunction(newTableValueFunction)
                        .setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
            }
        }
        return table;
    }

    /**
     * Both the condition and the joined table are walked; a new join carrying the same type, each
     * flag and outer flag is built only when either reference changed.
     */
    protected SqlJoin modifyJoin(final SqlJoin join) throws Exception {
        SqlConditionNode node = join.getCondition();
        SqlConditionNode newNode = modifyCondition(node);
        final SqlTable table = join.getTable();
        SqlTable newTable = modifyTable(table);
        if (node == newNode && table == newTable) {
            return join;
        } else {
            return new SqlJoin(join.getJoinType(), newTable, newNode, join.isEach(), join.hasOuter());
        }
    }

    /**
     * Dispatches on the node type and rebuilds a composite only when a child reference changed. A
     * null expression matches no branch and comes back as null, which callers such as the escape
     * handling in modifyCondition rely on.
     */
    protected SqlExpression modifyExpression(final SqlExpression expr) throws Exception {
        if (expr instanceof SqlColumn) {
            return modifyColumn((SqlColumn) expr);
        } else if (expr instanceof SqlConditionNode) {
            return modifyCondition((SqlConditionNode) expr);
        } else if (expr instanceof SqlOperationExpression) {
            SqlOperationExpression operationExpr = (SqlOperationExpression) expr;
            SqlExpression left = modifyExpression(operationExpr.getLeft());
            SqlExpression right = modifyExpression(operationExpr.getRight());
            if ((left != operationExpr.getLeft()) || (right != operationExpr.getRight()))
                return new SqlOperationExpression(operationExpr.getOperator(), left, right);
            else
                return operationExpr;
        } else if (expr instanceof SqlExpressionList) {
            SqlExpressionList exprList = (SqlExpressionList) expr;
            // The new array keeps the original length and positions, so a member deleted by a hook
            // stays as a null slot instead of being removed.
            SqlExpression[] newList = new SqlExpression[exprList.getExprList().length];
            int index = 0;
            boolean changed = false;
            for (SqlExpression member : exprList.getExprList()) {
                SqlExpression newMember = modifyExpression(member);
                if (newMember != member)
                    changed = true;
                newList[index++] = newMember;
            }
            if (changed)
                return new SqlExpressionList(newList);
            return expr;

        } else if (expr instanceof SqlIntervalExpression) {
            SqlIntervalExpression intervalExpr = (SqlIntervalExpression) expr;
            SqlExpression ivValue = intervalExpr.getIvValue();
            SqlExpression newIvValue = modifyExpression(ivValue);
            if (ivValue != newIvValue)
                return new SqlIntervalExpression(intervalExpr.getSign(), newIvValue, intervalExpr.getStartField(), intervalExpr.getEndField());
            else
                return intervalExpr;
        } else if (expr instanceof SqlSubQueryExpression) {
            // The subquery is rewritten in place and the same expression object is returned, so
            // the parent sees no change from it.
            modifyScoped(((SqlSubQueryExpression) expr).getQuery());
        }
        return expr;
    }

    /**
     * Null passes through; a rebuilt spec keeps the sort order, nulls-first and has-nulls flags of
     * the original.
     */
    protected SqlOrderSpec modifyOrderSpec(final SqlOrderSpec orderSpec) throws Exception {
        if (null == orderSpec)
            return orderSpec;
        SqlExpression expr = orderSpec.getExpr();
        SqlExpression newExpr = modifyExpression(expr);
        if (expr != newExpr)
            return new SqlOrderSpec(newExpr, orderSpec.getOrder(), orderSpec.isNullsFirst(), orderSpec.hasNulls());
        else
            return orderSpec;
    }

    protected SqlConditionNode modifyCondition(final SqlConditionNode node) throws Exception {
        // For a binary logical condition, a side deleted by a hook collapses the node to the other
        // side when that side is still a condition, otherwise the whole node is removed; for
        // example, if A in A AND B becomes null the result is B, and if both sides are null the
        // result is null.
        if (node instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition) node;
            SqlExpression left = modifyExpression(condition.getLeft());
            SqlExpression right = modifyExpression(condition.getRight());

            if (left == null) {
                if (right instanceof SqlConditionNode)
                    return (SqlConditionNode) right;
                else
                    return null;
            } else if (right == null) {
                if (left instanceof SqlConditionNode)
                    return (SqlConditionNode) left;
                else
                    return null;
            } else if ((left != condition.getLeft()) || (right != condition.getRight())) {
                return new SqlCondition(left, condition.getLogicOp(), right);
            } else
                return condition;
        } else if (node instanceof SqlConditionNot) {
            SqlConditionNot not = (SqlConditionNot) node;
            SqlExpression expr = modifyExpression(not.getCondition());
            // Deleting the operand of a NOT removes the NOT as well.
            if (expr == null)
                return null;
            else if (expr != not.getCondition())
                return new SqlConditionNot(expr);
            else
                return not;
        } else if (node instanceof SqlConditionInSelect) {
            SqlConditionInSelect condition = (SqlConditionInSelect) node;
            SqlExpression left = modifyExpression(condition.getLeft());
            if (left == null)
                throw new Exception(ErrorFactory4.localize("Deleting the left or right expression of SqlCondition is not supported."));

            // The subquery is rewritten in place; a changed result reuses that same subquery
            // object, with the new node only marking the change.
            boolean subQueryModified = modifyScoped(condition.getRightQuery());

            if (subQueryModified || (left != condition.getLeft())) {
                return new SqlConditionInSelect(left, condition.getRightQuery(), condition.isAll(),
                        condition.getOperator());
            } else
                return condition;
        } else if (node instanceof SqlConditionExists) {
            SqlConditionExists existsCondition = (SqlConditionExists) node;
            // Like IN, the EXISTS subquery is modified in place, and the new node wraps the same
            // subquery only to signal the change by reference.
            boolean modified = modifyScoped(existsCondition.getSubQuery());
            if (modified)
                return new SqlConditionExists(existsCondition.getSubQuery());
            else
                return existsCondition;
        } else if (node instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria) node;
            // A constant FALSE or TRUE is kept as is, because dropping a constant predicate
            // would change the result inside an OR or a NOT.
            if (criteria.getOperator() == ComparisonType.FALSE)
                return criteria;

            if (criteria.getOperator() == ComparisonType.TRUE)
                return criteria;

            SqlExpression left = modifyExpression(criteria.getLeft());

            // A criteria without a right operand has only its left side walked, and deleting that
            // side is rejected.
            if (criteria.getRight() == null) {
                if (left == null)
                    throw new Exception(ErrorFactory4.localize("Deleting the left or right expression of SqlCondition is not supported."));
                if (left != criteria.getLeft())
                    return new SqlCriteria(left, criteria.getOperator(), criteria.getCustomOp(), null, criteria.getEscape());
            } else {
                SqlExpression right = modifyExpression(criteria.getRight());
                // A missing escape yields null from modifyExpression and still equals the original
                // null, so it does not by itself force a rebuild.
                SqlExpression escape = modifyExpression(criteria.getEscape());
                if ((left == null) || (right == null))
                    throw new Exception(ErrorFactory4.localize("Deleting the left or right expression of SqlCondition is not supported."));
                if ((left != criteria.getLeft()) || (right != criteria.getRight()) || (escape != criteria.getEscape()))
                    return new SqlCriteria(left, criteria.getOperator(), criteria.getCustomOp(), right, escape);
            }
        }
        // Other node types, and criteria whose operands all came back unchanged, are returned as
        // is.
        return node;
    }

    /**
     * Each element goes through modifyObject; null results are left out of the new list but still
     * count as a change, so [a, b, c] with b deleted yields [a, c]. When no element changed, the
     * original collection is returned, so the caller's reference check sees no change.
     */
    public <T> SqlCollection<T> modifyCollection(final SqlCollection<T> collection) throws Exception {
        SqlCollection<T> newCollection = new SqlCollection<T>();
        boolean changed = false;

        for (T value : collection) {
            @SuppressWarnings("unchecked")
            final T newValue = modifyObject(value);

            if (value != newValue)
                changed = true;
            if (newValue != null)
                newCollection.add(newValue);
        }
        if (changed)
            return newCollection;

        return collection;
    }

    /**
     * A plain select walks columns, tables, criteria, GROUP BY and HAVING, in that order; a union
     * walks each side as its own scope. Every query then walks WITH, ORDER BY, LIMIT and OFFSET,
     * setting clause before each so hooks know the section.
     */
    private boolean modifyQueryStatement(SqlQueryStatement statement) throws Exception {
        SqlSelectStatement select = null;
        boolean modified = false;
        SqlQueryStatement left;
        SqlQueryStatement right;

        if (statement instanceof SqlSelectStatement) {

            select = (SqlSelectStatement) statement;
            if (modifyColumns(statement))
                modified = true;

            if (modifyTables(statement))
                modified = true;

            if (modifyCriteria(statement))
                modified = true;

            clause = CLAUSE_TYPE.GROUPBY;
            final SqlCollection<SqlExpression> groupBy = modifyCollection(select.getGroupBy());

            if (groupBy != select.getGroupBy()) {
                // The replaced group-by list is stored together with the existing each-group-by
                // setting, so that setting is kept.
                select.setGroupByClause(groupBy, select.getEachGroupBy());
                modified = true;
            }
            clause = CLAUSE_TYPE.HAVING;
            final SqlConditionNode havingClause = modifyCondition(select.getHavingClause());
            if (havingClause != select.getHavingClause()) {
                select.setHavingClause(havingClause);
                modified = true;
            }

        } else if (statement instanceof SqlSelectUnionStatement) {
            SqlSelectUnionStatement union = (SqlSelectUnionStatement) statement;
            left = union.getLeft();
            right = union.getRight();

            // Both sides are walked into separate variables before combining, so the right side is
            // still visited when the left already changed.
            boolean leftScopedModify = modifyScoped(left);
            boolean rightScopedModify = modifyScoped(right);
            modified = leftScopedModify || rightScopedModify;
            // if either is true
        }

        if (statement.getWithClause() != null) {
            clause = CLAUSE_TYPE.WITH;
            SqlCollection<SqlCommonTableExpression> commonTableExpressions = modifyCollection(statement.getWithClause());

            if (commonTableExpressions != statement.getWithClause()) {
                statement.setWithClause(commonTableExpressions);
                modified = true;
            }

        }

        // ORDER BY is walked for unions as well as plain selects.
        clause = CLAUSE_TYPE.ORDERBY;
        final SqlCollection<SqlOrderSpec> orderBy = modifyCollection(statement.getOrderBy());
        if (orderBy != statement.getOrderBy()) {
            statement.setOrderBy(orderBy);
            modified = true;
        }

        if (statement.getLimitExpr() != null) {
            clause = CLAUSE_TYPE.LIMIT;
            SqlExpression limitExpr = modifyExpression(statement.getLimitExpr());
            if (limitExpr != statement.getLimitExpr()) {
                statement.setLimitExpr(limitExpr);
                modified = true;
            }
        }

        if (statement.getOffsetExpr() != null) {
            clause = CLAUSE_TYPE.OFFSET;
            SqlExpression offsetExpr = modifyExpression(statement.getOffsetExpr());
            if (offsetExpr != statement.getOffsetExpr()) {
                statement.setOffsetExpr(offsetExpr);
                modified = true;
            }
        }

        return modified;
    }

    /**
     * General path for statements that are neither queries nor table or view definitions: columns,
     * insert values, tables, criteria, then any nested select, each reported through the shared
     * flag.
     */
    protected boolean modifyStatement(SqlStatement statement) throws Exception {
        boolean modified = false;

        if (modifyColumns(statement))
            modified = true;

        SqlInsertStatement insertStatement = null;
        if (statement instanceof SqlInsertStatement) {
            insertStatement = (SqlInsertStatement) statement;
            // Insert values are walked only when the statement's column collection is empty.
            if ((statement.getColumns().size() == 0) && modifyInsertValues(insertStatement))
                modified = true;
        }

        if (modifyTables(statement))
            modified = true;

        if (modifyCriteria(statement))
            modified = true;

        if (modifyNestedQueries(statement))
            modified = true;

        return modified;
    }

    /**
     * Only CREATE TABLE and ALTER TABLE are handled here; view statements routed to this method
     * match neither branch and report no change.
     */
    protected boolean modifyTableDefinition(SqlStatement statement) throws Exception {
        boolean modified = false;

        if (statement instanceof SqlCreateTableStatement) {
            if (modifyTables(statement))
                modified = true;

            SqlCreateTableStatement createStatement = (SqlCreateTableStatement) statement;
            SqlCollection<SqlColumnDefinition> definitions = createStatement.getColumnDefinitions();
            SqlCollection<SqlColumnDefinition> newDefinitions = modifyCollection(definitions);
            if (newDefinitions != definitions) {
                createStatement.setColumnDefinition(newDefinitions);
                modified = true;
            }
        } else if (statement instanceof SqlAlterTableStatement) {
            if (modifyTables(statement))
                modified = true;

            SqlAlterTableStatement alterStatement = (SqlAlterTableStatement) statement;
            AlterTableAction action = alterStatement.getAlterTableAction();
            // For a rename, the target table is walked and a replacement is handed to the action
            // through getTableTo; any other action has its column definitions walked as a list.
            if (action instanceof ReNameTableAction) {
                final ReNameTableAction reNameTableAction = (ReNameTableAction) action;
                final SqlTable table = reNameTableAction.getNameToTable();
                final SqlTable newTable = modifyTable(table);
                if (newTable != table) {
                    reNameTableAction.getTableTo(newTable);
                    modified = true;
                }
            } else {
                SqlCollection<SqlColumnDefinition> definitions = action.getColumnDefinitions();
                SqlCollection<SqlColumnDefinition> newDefinitions = modifyCollection(definitions);
                if (newDefinitions != definitions) {
                    action.setColumnDefinitions(newDefinitions);
                    modified = true;
                }
            }
        }
        return modified;
    }

    private boolean modifyColumns(SqlStatement statement) throws Exception {
        boolean modified = false;

        clause = CLAUSE_TYPE.COLUMNS;
        SqlCollection<SqlColumn> columns = statement.getColumns();
        SqlCollection<SqlColumn> newColumns = modifyCollection(columns);

        if (newColumns != columns) {
            statement.setColumns(newColumns);
            modified = true;
        }
        return modified;
    }

    /**
     * Rewrites each value of each row inside the existing arrays and keeps the parameter list in
     * step. When a replaced value is a value expression found in that list, a new value expression
     * takes its slot, and any other replacement removes the entry; for example, a value at list
     * index 0 replaced by a column reference removes entry 0 and shifts later entries down by one.
     */
    private boolean modifyInsertValues(SqlInsertStatement statement) throws Exception {
        boolean modified = false;

        clause = CLAUSE_TYPE.VALUES;
        final SqlCollection parameterList = statement.getParameterList();
        final SqlCollection<SqlExpression[]> values = statement.getValues();

        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                SqlExpression[] columnValues = values.get(i);
                for (int j = 0; j < columnValues.length; j++) {
                    SqlExpression value = columnValues[j];
                    SqlExpression newValue = modifyExpression(value);

                    if (value != newValue) {
                        modified = true;
                        if (parameterList != null) {
                            if (value instanceof SqlValueExpression) {
                                int paramListIndex = parameterList.indexOf((SqlValueExpression) value);
                                if (paramListIndex > -1) {
                                    if (newValue instanceof SqlValueExpression) {
                                        parameterList.set(paramListIndex, (SqlValueExpression) newValue);
                                    } else {
                                        parameterList.removeAt(paramListIndex);
                                    }
                                }
                            }
                        }
                        // The array element is overwritten in place, so setValues receives the
                        // same collection object that was read.
                        columnValues[j] = newValue;
                    }
                }
            }
            if (modified)
                statement.setValues(values);
        }
        return modified;
    }

    /**
     * The criteria can come back as null when a hook deletes the whole condition, and that null is
     * then stored in the statement.
     */
    private boolean modifyCriteria(SqlStatement statement) throws Exception {
        boolean modified = false;
        clause = CLAUSE_TYPE.CRITERIA;
        SqlConditionNode criteria = modifyCondition(statement.getCriteria());
        if (criteria != statement.getCriteria()) {
            statement.setCriteria(criteria);
            modified = true;
        }
        return modified;
    }

    /**
     * A select carries a list of tables, while other statements carry at most one table, which is
     * skipped when null.
     */
    protected boolean modifyTables(SqlStatement statement) throws Exception {
        boolean modified = false;
        clause = CLAUSE_TYPE.TABLE;
        if (statement instanceof SqlSelectStatement) {
            SqlSelectStatement select = (SqlSelectStatement) statement;
            final SqlCollection<SqlTable> tables = select.getTables();
            final SqlCollection<SqlTable> newTables = modifyCollection(tables);
            if (newTables != tables) {
                select.setTables(newTables);
                modified = true;
            }
        } else if (statement.getTable() != null) {
            final SqlTable table = statement.getTable();
            final SqlTable newTable = modifyTable(table);
            if (newTable != table) {
                statement.setTable(newTable);
                modified = true;
            }
        }
        return modified;
    }

    private boolean modifyNestedQueries(SqlStatement statement) throws Exception {
        SqlQueryStatement query = null;

        clause = CLAUSE_TYPE.NESTED_QUERY;
        // The first statement type with a non-null select wins, checked in the order Xsert,
        // update, delete.
        if (statement instanceof SqlXsertStatement && ((SqlXsertStatement) statement).getSelect() != null)
            query = ((SqlXsertStatement) statement).getSelect();
        else if (statement instanceof SqlUpdateStatement && ((SqlUpdateStatement) statement).getSelect() != null)
            query = ((SqlUpdateStatement) statement).getSelect();
        else if (statement instanceof SqlDeleteStatement && ((SqlDeleteStatement) statement).getSelect() != null)
            query = ((SqlDeleteStatement) statement).getSelect();
        if (query != null)
            return modifyScoped(query);
        return false;
    }

    /**
     * Pushes the outer statement and clause, makes the given statement current, dispatches it to
     * the query, table-definition or general path, then pops and restores both, so every nested
     * walk leaves this object as it found it.
     */
    protected boolean modifyScoped(final SqlStatement statement) throws Exception {
        int lastClause = 0;
        statusStack.push(new SqlModifierStatus(this.statement, clause));
        this.statement = statement;

        boolean modified;
        if (statement instanceof SqlQueryStatement)
            modified = modifyQueryStatement((SqlQueryStatement) statement);
        else if (statement instanceof SqlCreateTableStatement || statement instanceof SqlAlterTableStatement || statement instanceof SqlCreateViewStatement || statement instanceof SqlAlterViewStatement) {
            modified = modifyTableDefinition(statement);
        } else
            modified = modifyStatement(statement);

        SqlModifierStatus last = statusStack.pop();
        clause = last.Clause;
        this.statement = last.Statement;
        return modified;
    }

    /**
     * Routes a collection element to the matching hook by its runtime type; objects of any other
     * type come back unchanged, and the unchecked cast relies on each hook returning a node of the
     * same kind.
     */
    public <T> T modifyObject(T object) throws Exception {
        if (object instanceof SqlColumn) {
            return (T) modifyColumn((SqlColumn) object);
        } else if (object instanceof SqlTable) {
            return (T) modifyTable((SqlTable) object);
        } else if (object instanceof SqlExpression) {
            return (T) modifyExpression((SqlExpression) object);
        } else if (object instanceof SqlOrderSpec) {
            return (T) modifyOrderSpec((SqlOrderSpec) object);
        } else if (object instanceof SqlColumnDefinition) {
            return (T) modifyColumnDefinition((SqlColumnDefinition) object);
        } else if (object instanceof SqlCommonTableExpression) {
            return (T) modifyCommonTableExpression((SqlCommonTableExpression) object);
        } else
            return object;
    }
}
