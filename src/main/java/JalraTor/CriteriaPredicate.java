/*
 * Evaluates one SQL comparison (=, <, LIKE, IN, IS and others) as a node of a predicate tree, and
 * also turns it into filter text that can be pushed down to a table. The constructor picks a
 * ComparisonStrategy from the operator. bindContext must run before any evaluation, because it
 * hands the strategy its ExecutionContext and, for LIKE, compiles a constant pattern.
 * buildExpression rewrites the source criteria by substituting scalar subquery results and mapped
 * columns, or by splitting IN lists into batches, and returns a TableFilter with an optional
 * value-propagation condition. combine passes each row's operand values to the strategy.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.OperationRank;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CriteriaPredicate extends BinaryOperation implements ExprNode, JoinCondition {
   
   /**
    * The LIKE escape character, a single backslash; LikeStrategy assumes it is one character long
    * when it skips past an escaped pair.
    */
   private static final String ESCAPE_STRING = "\\";
   /**
    * Regex metacharacters that escapeRegex prefixes with a backslash so they match literally; %, _
    * and the backslash itself are not in the set, so LIKE wildcards survive for toRegex to
    * translate.
    */
   private static Pattern SPECIAL_CHARS = Pattern.compile("[\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");
   private ComparisonType operator;
   private CriteriaPredicate.ComparisonStrategy strategy;
   private SqlJoin join;
   /**
    * Set by the caller to stop the predicate being folded to a constant, through isForced and
    * bindContext.
    */
   private boolean outerJoinForced;
   /**
    * True for operators whose criteria may be rewritten in buildExpression with substituted
    * constants and mapped columns; IS, IS NOT, unrecognised operators and IN-subquery predicates
    * leave it false.
    */
   private boolean needsPropagation = false;

   public CriteriaPredicate(SqlCriteria source, ExprNode left, SqlJoin join, boolean outerJoinForced) {
      super(source.getOperatorAsString(), left, source);
      this.operator = source.getOperator();
      this.join = join;
      this.outerJoinForced = outerJoinForced;
      // An IN whose right side is a subquery is tested against the subquery's rows and skips the
      // operator table below; NOT IN with a subquery does not match here and falls through to
      // NotInStrategy.
      if (this.isSubQuery()) {
         this.strategy = new CriteriaPredicate.InSubQueryStrategy();
      } else {
         ComparisonType op = this.operator;
         // EQUAL and CONTAINS share EqualStrategy, so CONTAINS is evaluated as plain equality of
         // the compared values.
         if (!op.equals(ComparisonType.EQUAL) && !op.equals(ComparisonType.CONTAINS)) {
            if (op.equals(ComparisonType.BIGGER)) {
               this.strategy = new CriteriaPredicate.GreaterThanStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.BIGGER_EQUAL)) {
               this.strategy = new CriteriaPredicate.GreaterEqualStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.SMALLER)) {
               this.strategy = new CriteriaPredicate.LessThanStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.SMALLER_EQUAL)) {
               this.strategy = new CriteriaPredicate.LessEqualStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.NOT_EQUAL)) {
               this.strategy = new CriteriaPredicate.NotEqualStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.IS)) {
               this.strategy = new CriteriaPredicate.IsStrategy();
            } else if (op.equals(ComparisonType.IS_NOT)) {
               this.strategy = new CriteriaPredicate.IsNotStrategy();
            } else if (op.equals(ComparisonType.LIKE)) {
               this.strategy = new CriteriaPredicate.LikeStrategy(ESCAPE_STRING);
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.IN)) {
               this.strategy = new CriteriaPredicate.InStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.NOT_IN)) {
               this.strategy = new CriteriaPredicate.NotInStrategy();
               this.needsPropagation = true;
            } else if (op.equals(ComparisonType.FALSE)) {
               this.strategy = new CriteriaPredicate.FalseStrategy();
               this.needsPropagation = true;
            } else {
               // Any other operator gets a strategy that answers UNKNOWN, so no row evaluates to
               // TRUE through it.
               this.strategy = new CriteriaPredicate.UnknownStrategy();
            }
         } else {
            this.strategy = new CriteriaPredicate.EqualStrategy();
            this.needsPropagation = true;
         }
      }

   }

   public boolean getNeedsPropagation() {
      return this.needsPropagation;
   }

   @Override
   public SqlJoin getJoin() {
      return this.join;
   }

   public ComparisonType getComparisonType() {
      return this.operator;
   }

   /**
    * True only for an IN whose parsed right side is a subquery expression; the instanceof check
    * guards the casts when the source is not a SqlCriteria.
    */
   public boolean isSubQuery() {
      return this.getSource() instanceof SqlCriteria && ((SqlCriteria)this.getSource()).getRight() instanceof SqlSubQueryExpression && ((SqlCriteria)this.getSource()).getOperator() == ComparisonType.IN;
   }

   public boolean isIn() {
      return this.operator == ComparisonType.IN;
   }

   public boolean isIs() {
      return this.operator == ComparisonType.IS;
   }

   public boolean isFalse() {
      return this.operator == ComparisonType.FALSE;
   }

   @Override
   public void bindContext(ExecutionContext context) throws Exception {
      // The parent binding runs first; the strategy then records which operands are constant and
      // may compile a LIKE pattern.
      super.bindContext(context);
      this.strategy.initialize(context, this.getLeftOperand(), this.getRightOperand());
      // The predicate is fixed to TRUE when at least one operand can read, it carries no join, and
      // it is not forced; in every other case it stays evaluated per row.
      if(!(!this.getLeftOperand().canRead() && !this.getRightOperand().canRead() || this.hasJoin() || this.isForced())) {
         this.setConstantResult(TriState.TRUE);
      }
   }

   @Override
   public boolean isValueDependent() {
      return true;
   }

   @Override
   public void release() throws Exception {
      // Each child operand is released before the parent's own release.
      for(ChannelAccess operand : this.getChildren()) {
         operand.release();
      }

      super.release();
   }

   @Override
   public boolean isForced() {
      // Forced either by the parent's state or by the outer-join flag given at construction.
      return super.isForced() || this.outerJoinForced;
   }

   @Override
   public boolean hasJoin() {
      return this.join != null || super.hasJoin();
   }

   @Override
   public String getAlias() {
      // Null when there is no join or the join has no table; otherwise the joined table's alias.
      return this.join == null ? null : (this.join.getTable() == null ? null : this.join.getTable().getAlias());
   }

   /**
    * Builds the pushdown filter for originalTable. Three special forms are tried first: an IN
    * subquery on a column of this table, a column-list IN whose left list meets a column-count
    * subquery, and an IN literal list with an enabled InClauseTip. Each of these can return a
    * batched filter early. Everything else falls to the generic path, which may substitute
    * constants and mapped columns before rendering the criteria text.
    */
   TableFilter buildExpression(ExpressionContext expContext, boolean stripBound, SqlTable originalTable, ColumnMapping columnMapping, FilterCollector filterCollector, ExecutionContext execContext, boolean noParameters, HashSet<SqlTable> alwaysTables) throws Exception {
      // An IS test keeps its bound only for tables listed in alwaysTables; when alwaysTables is
      // null the flag is left as given.
      if(stripBound && this.isIs() && alwaysTables != null && !alwaysTables.contains(originalTable)) {
         stripBound = false;
      }

      // When the bound is kept, the filter result starts as TRUE; when it is stripped, the result
      // is left undecided for resolveResult.
      Boolean filterResult = stripBound?null:Boolean.valueOf(true);
      if(this.isSubQuery()) {
         ChannelAccess leftOperand = this.getLeftOperand();
         ChannelAccess rightOperand = this.getRightOperand();
         if(rightOperand instanceof InSubQueryCursor && leftOperand instanceof ColumnRef) {
            // Aliases are compared case-insensitively; a column from another table leaves this
            // predicate to the generic path.
            if(StringUtils3.equalsIgnoreCase(((ColumnRef)leftOperand).getTable().getAlias(), originalTable.getAlias())) {
               // When unsupported operations are already known, the predicate is folded to TRUE
               // and the generic path still renders its criteria.
               if(stripBound && expContext.isUnsupportedKnown()) {
                  this.setConstantResult(TriState.TRUE);
               } else if(!this.usesOperation(expContext.getOperations(OperationRank.Where))) {
                  boolean batched = true;
                  Boolean result = null;
                  SqlExpression left = ((SqlCriteria)this.getSource()).getLeft();
                  SqlExpression[] foreignColumnInfo = new SqlExpression[]{left};
                  String inClause = null;
                  Object tip = expContext.getExecutionTip(this.getSource());
                  // With an enabled tip, the subquery rows become batched IN clauses. Fetch-all is
                  // disabled first, and the finally block executes the subquery statement whether
                  // batching returned a filter, returned null or threw.
                  if(tip instanceof InClauseTip && ((InClauseTip)tip).isEnabled()) {
                     ((InSubQueryCursor)rightOperand).disableFetchAll();
                     try {
                        List inValues = ((InSubQueryCursor)rightOperand).toInValues(noParameters);
                        TableFilter batchedFilter = this.buildBatchedCriteria((InClauseTip)tip, foreignColumnInfo, inValues, batched, result);
                        if(batchedFilter != null) {
                           return batchedFilter;
                        }
                     } finally {
                        ((InSubQueryCursor)rightOperand).executeSubQueryStatement();
                     }
                  } else {
                     // Without a usable tip, the whole subquery result is rendered as a single IN
                     // clause text.
                     inClause = ((InSubQueryCursor)rightOperand).toInClause(noParameters);
                  }

                  // A null clause, or an empty value list from the tip branch, gives "IN (NULL)"
                  // with result FALSE, since no row can match an empty set.
                  if(inClause == null) {
                     result = Boolean.valueOf(false);
                     inClause = "IN (NULL)";
                  }

                  StringBuilder sb = new StringBuilder();
                  sb.append(SqlBuilder.createBuilder().buildExpr(left));
                  sb.append(" ").append(inClause);
                  // Rendered as left IN (...), e.g. a.id IN (1, 2); result stays null unless the
                  // set was empty.
                  return new TableFilter(batched, sb.toString(), result, null);
               }
            }
         } else if(rightOperand instanceof ColumnCountSubQuery && leftOperand instanceof InSubqueryList) {
            if(stripBound && expContext.isUnsupportedKnown()) {
               this.setConstantResult(TriState.TRUE);
            } else if(!this.usesOperation(expContext.getOperations(OperationRank.Where))) {
               // The batched clauses of this form are always built with the flag set, whatever
               // stripBound the caller passed.
               stripBound = true;
               Boolean result = null;
               // The left tuple is converted to SQL expressions; a null conversion means no
               // batching is tried.
               SqlExpression[] store = ((InSubqueryList)leftOperand).toSqlExpressions(Logging.tracerFor(execContext.getQueryRequest()));
               if(store != null) {
                  ((InSubQueryCursor)rightOperand).disableFetchAll();
                  try {
                     List inValues = ((InSubQueryCursor)rightOperand).toInValues(noParameters);
                     // Batch size -1 never equals a batch's size, so when the tip uses IN lists
                     // every value row lands in one clause.
                     TableFilter batchedFilter = this.buildBatchedCriteria(new InClauseTip(InClauseTip.Kind.Ultimate, -1), store, inValues, stripBound, result);
                     if(batchedFilter != null) {
                        return batchedFilter;
                     }
                  } finally {
                     ((InSubQueryCursor)rightOperand).executeSubQueryStatement();
                  }
               }

               // Reached when no batched filter was built; the generic filter is then emitted with
               // result FALSE.
               filterResult = Boolean.valueOf(false);
            }
         }
      } else if(this.isIn()) {
         ChannelAccess leftOperand = this.getLeftOperand();
         if(leftOperand instanceof ColumnRef && StringUtils3.equalsIgnoreCase(((ColumnRef)leftOperand).getTable().getAlias(), originalTable.getAlias())) {
            Object tip = expContext.getExecutionTip(this.getSource());
            if(tip instanceof InClauseTip && ((InClauseTip)tip).isEnabled()) {
               // With noParameters set, no batching is tried and the generic filter below gets
               // result FALSE.
               if(noParameters) {
                  filterResult = Boolean.valueOf(false);
               } else {
                  SqlExpression right = ((SqlCriteria)this.getSource()).getRight();
                  if(right instanceof SqlExpressionList) {
                     SqlExpression left = ((SqlCriteria)this.getSource()).getLeft();
                     SqlExpression[] foreignColumnInfo = new SqlExpression[]{left};
                     SqlExpression[] exprList = ((SqlExpressionList)right).getExprList();
                     List<List<SqlExpression>> values = new ArrayList<>();

                     // Each literal becomes a one-element row, e.g. x IN (1, 2, 3) yields rows
                     // [1], [2], [3] for one foreign column.
                     for(SqlExpression expr : exprList) {
                        List<SqlExpression> row = new ArrayList<>();
                        row.add(expr);
                        values.add(row);
                     }

                     TableFilter batchedFilter = this.buildBatchedCriteria((InClauseTip)tip, foreignColumnInfo, values, stripBound, filterResult);
                     if(batchedFilter != null) {
                        return batchedFilter;
                     }
                  }
               }
            }
         }
      }

      SqlCriteria criteria = (SqlCriteria)this.getSource();
      boolean batched = false;
      // Only a predicate whose bound is kept and whose operator allows propagation is rewritten,
      // e.g. t.a = (subquery) with the subquery collected becomes t.a compared with the subquery's
      // value as a literal.
      if(!stripBound && this.getNeedsPropagation()) {
         criteria = this.substituteColumns(this.substituteConstants(criteria, filterCollector), columnMapping);
         // Identity comparison detects any substitution. A changed criteria strips the bound,
         // counts as batched when the rewritten operator is IN, and gets result FALSE when a
         // substituted subquery value was NULL.
         if(criteria != this.getSource()) {
            stripBound = true;
            batched = criteria != null && criteria.getOperator() != null && criteria.getOperator() == ComparisonType.IN;
            filterResult = criteria == null?Boolean.valueOf(false):null;
         }
      }

      Boolean resolved = this.resolveResult(filterResult);
      return new TableFilter(stripBound, SqlBuilder.createBuilder().buildCriteria(criteria), resolved, this.buildJoinPropagation(columnMapping, execContext), batched);
   }

   /**
    * Returns an already decided result as it is. Otherwise, when both operands are constant and
    * neither is a scalar subquery, it evaluates the predicate once with no row values:
    * TriState.TRUE gives true, while FALSE or UNKNOWN give false. Any exception during that
    * evaluation leaves the result null.
    */
   private Boolean resolveResult(Boolean filterResult) throws Exception {
      if(filterResult != null) {
         return filterResult;
      } else {
         ChannelAccess left = this.getLeftOperand();
         ChannelAccess right = this.getRightOperand();
         if(right.isConstant() && left.isConstant() && !(right instanceof ScalarSubQuery) && !(left instanceof ScalarSubQuery)) {
            try {
               filterResult = this.evaluate((ValueList) null) == TriState.TRUE;
            } catch (Exception ignored) {
               // not evaluable here; the result stays undecided
            }
         }

         return filterResult;
      }
   }

   /**
    * Replaces each operand that is a collected ScalarSubQuery2 with its evaluated value as a SQL
    * literal. Returns null when such a value is NULL, because the comparison then cannot be true.
    * Setting criteria to null marks that a new SqlCriteria must be built from the replaced sides.
    * Without any replacement the original object is returned, which buildExpression relies on to
    * detect changes.
    */
   private SqlCriteria substituteConstants(SqlCriteria criteria, FilterCollector filterCollector) throws Exception {
      SqlExpression left = criteria.getLeft();
      SqlExpression right = criteria.getRight();
      ComparisonType op = criteria.getOperator();
      ChannelAccess leftChannel = this.getLeftOperand();
      if(filterCollector.contains(leftChannel) && leftChannel instanceof ScalarSubQuery2) {
         Value leftValue = leftChannel.evaluate((ValueList) null);
         if(leftValue.isNull()) {
            return null;
         }

         left = new SqlValueExpression(new SqlValue(leftValue.getType(), leftValue.getObject(), null));
         criteria = null;
      }

      ChannelAccess rightChannel = this.getRightOperand();
      if(filterCollector.contains(rightChannel) && rightChannel instanceof ScalarSubQuery2) {
         Value rightValue = rightChannel.evaluate((ValueList) null);
         if(rightValue.isNull()) {
            return null;
         }

         right = new SqlValueExpression(new SqlValue(rightValue.getType(), rightValue.getObject(), null));
         criteria = null;
      }

      return criteria != null?criteria:new SqlCriteria(left, op, right);
   }

   /**
    * Rewrites both sides through columnMapping only when both can be mapped; if either side
    * cannot, the input criteria comes back unchanged. A null or empty mapping also returns the
    * input, and a null input stays null.
    */
   private SqlCriteria substituteColumns(SqlCriteria criteria, ColumnMapping columnMapping) {
      if(criteria == null) {
         return null;
      }
      if(columnMapping != null && columnMapping.size() != 0) {
         SqlExpression left = this.mapOperand(this.getLeftOperand(), criteria.getLeft(), columnMapping);
         if(left == null) {
            return criteria;
         }
         SqlExpression right = this.mapOperand(this.getRightOperand(), criteria.getRight(), columnMapping);
         if(right == null) {
            return criteria;
         }
         return new SqlCriteria(left, criteria.getOperator(), right);
      }
      return criteria;
   }

   /**
    * Gives the SQL for one side under the mapping. A constant column or constant IN-list keeps its
    * existing expression, and a mapped column becomes the target table and column. Anything else,
    * including an unmapped column, yields null.
    */
   private SqlExpression mapOperand(ChannelAccess operand, SqlExpression expr, ColumnMapping columnMapping) {
      if(operand instanceof ColumnRef) {
         if(operand.isConstant()) {
            return expr;
         } else {
            ColumnRef col = (ColumnRef)operand;
            if(!columnMapping.containsKey(col)) {
               return null;
            } else {
               ColumnRef oCol = columnMapping.get(col);
               return new SqlGeneralColumn(oCol.getTable(), oCol.getColumnName());
            }
         }
      } else if(operand instanceof InSubqueryList && operand.isConstant()) {
         return expr;
      } else {
         return null;
      }
   }

   /**
    * Renders one IN criteria for the given rows and appends it as a filter clause; the rows are
    * read at once, so the caller may clear its batch list afterwards.
    */
   private void collectCriteria(List<SqlFilterClause> items, List<List<SqlExpression>> criterias, SqlExpression[] foreignColumns, boolean alwaysTrue, Boolean filterResult) throws Exception {
      SqlCriteria criteria = buildInCriteria(foreignColumns, criterias);
      String sql = SqlBuilder.createBuilder().buildCriteria(criteria);
      SqlFilterClause cond = new SqlFilterClause(alwaysTrue, sql, filterResult, true, null);
      items.add(cond);
   }

   /**
    * Builds col IN (v1, v2) for one foreign column, or (c1, c2) IN ((a1, a2), (b1, b2)) for
    * several, wrapping each row in its own expression list; with one column only the first value
    * of each row is used.
    */
   private static SqlCriteria buildInCriteria(SqlExpression[] foreignColumnInfo, List<List<SqlExpression>> criterias) {
      boolean listCriteria = foreignColumnInfo.length > 1;
      SqlExpression[] toList = new SqlExpression[criterias.size()];

      for(int fullCritera = 0; fullCritera < criterias.size(); ++fullCritera) {
         List<SqlExpression> left = criterias.get(fullCritera);
         if(listCriteria) {
            SqlExpression[] tableFilter = left.toArray(new SqlExpression[left.size()]);
            SqlExpressionList exprList = new SqlExpressionList(tableFilter);
            toList[fullCritera] = exprList;
         } else {
            toList[fullCritera] = left.get(0);
         }
      }

      SqlExpression expression;
      if(listCriteria) {
         expression = new SqlExpressionList(foreignColumnInfo);
      } else {
         expression = foreignColumnInfo[0];
      }

      SqlExpressionList valueList = new SqlExpressionList(toList);
      return new SqlCriteria(expression, ComparisonType.IN, valueList);
   }

   /**
    * Returns null for a null or empty row list, so the caller falls back to other rendering. With
    * IN lists the rows are split into chunks of the tip's batch size, e.g. 5 rows at size 2 give
    * clauses of 2, 2 and 1 rows. Otherwise each row becomes its own AND chain of column
    * equalities.
    */
   private TableFilter buildBatchedCriteria(InClauseTip av, SqlExpression[] foreignColumnInfo, List<List<SqlExpression>> criterias, boolean alwaysTrue, Boolean filterResult) throws Exception {
      if(criterias != null && criterias.size() != 0) {
         List<SqlFilterClause> items = new ArrayList<>();
         boolean mustHavePagedResult = false;
         boolean useOrder = av.isPaged();
         if(av.useInList()) {
            // one IN criteria per batch of rows
            List<List<SqlExpression>> batch = new ArrayList<>();

            for(List<SqlExpression> row : criterias) {
               batch.add(row);
               if(batch.size() == av.getBatchSize()) {
                  this.collectCriteria(items, batch, foreignColumnInfo, alwaysTrue, filterResult);
                  batch.clear();
               }
            }

            if(batch.size() > 0) {
               this.collectCriteria(items, batch, foreignColumnInfo, alwaysTrue, filterResult);
            }
         } else {
            // one column-by-column equality criteria per row
            for(List<SqlExpression> tf1 : criterias) {
               // Row values pair with foreignColumnInfo by position, so a row must not be longer
               // than the column array; e.g. row [1, 'x'] gives c1 = 1 AND c2 = 'x'.
               SqlExpression e1 = tf1.get(0);
               SqlExpression col = foreignColumnInfo[0];
               SqlConditionNode orCriteria = new SqlCriteria(col, ComparisonType.EQUAL, e1);

               for(int sb1 = 1; sb1 < tf1.size(); ++sb1) {
                  SqlExpression e = tf1.get(sb1);
                  col = foreignColumnInfo[sb1];
                  SqlCriteria expr = new SqlCriteria(col, ComparisonType.EQUAL, e);
                  orCriteria = new SqlCondition(orCriteria, SqlLogicalOperator.And, expr);
               }

               SqlFilterClause cond = new SqlFilterClause(alwaysTrue, SqlBuilder.createBuilder().buildCriteria(orCriteria), filterResult, true, null);
               items.add(cond);
            }
         }

         // A paged tip requires a paged result when its batch size is unlimited (-1) or above 1.
         if(useOrder && (av.getBatchSize() == -1 || av.getBatchSize() > 1)) {
            mustHavePagedResult = true;
         }

         return new TableFilter(items, mustHavePagedResult);
      } else {
         return null;
      }
   }

   /**
    * Emits a propagation condition only when value propagation is enabled and both operands are
    * column references, one of them constant and not a scalar subquery; the other becomes the
    * result column. With the constant on the left the operator is mirrored, so p < c is recorded
    * as c > p. Returns null in all other cases.
    */
   private ColumnConditions buildJoinPropagation(ColumnMapping columnMapping, ExecutionContext context) {
      if(!context.getOptions().isValuePropagation()) {
         return null;
      } else {
         ColumnRef param = null;
         ColumnRef resultCol = null;
         ComparisonType op = this.operator;
         if(this.getLeftOperand() instanceof ColumnRef && this.getRightOperand() instanceof ColumnRef) {
            ColumnRef leftCol = (ColumnRef)this.getLeftOperand();
            ColumnRef rightCol = (ColumnRef)this.getRightOperand();
            // When both operands are constant, the right one is taken as the parameter.
            if(rightCol.isConstant() && !(rightCol instanceof ScalarSubQuery)) {
               resultCol = leftCol;
               param = rightCol;
            } else if(leftCol.isConstant() && !(leftCol instanceof ScalarSubQuery)) {
               resultCol = rightCol;
               param = leftCol;
               op = mirrorOperator(this.operator);
            }
         }

         return param == null?null:buildPropagation(resultCol, param, columnMapping, context, op);
      }
   }

   /**
    * Swaps the direction of ordering operators for reversed operands; equality and every other
    * operator come back unchanged.
    */
   private static ComparisonType mirrorOperator(ComparisonType op) {
      if(op == ComparisonType.BIGGER) {
         return ComparisonType.SMALLER;
      } else if(op == ComparisonType.BIGGER_EQUAL) {
         return ComparisonType.SMALLER_EQUAL;
      } else if(op == ComparisonType.SMALLER) {
         return ComparisonType.BIGGER;
      } else if(op == ComparisonType.SMALLER_EQUAL) {
         return ComparisonType.BIGGER_EQUAL;
      }
      return op;
   }

   /**
    * Builds one condition keyed by the parameter column in the current binding scope and attaches
    * it to the result column, translated through columnMapping when the mapping has an entry for
    * it.
    */
   public static ColumnConditions buildPropagation(ColumnRef resultCol, ColumnRef parameterCol, ColumnMapping columnMapping, ExecutionContext context, ComparisonType operator) {
      VariableKey key = new VariableKey(parameterCol, context.getBindingScope());
      ComparisonCondition cond = new ComparisonCondition(key, operator, PushdownLevel.ValuePropagation);
      SortableResultList resultConds = new SortableResultList();
      resultConds.add(cond);
      if(columnMapping != null && columnMapping.containsKey(resultCol)) {
         resultCol = columnMapping.get(resultCol);
      }

      return new ColumnConditions(new VariableKey(resultCol, context.getBindingScope()), resultConds);
   }

   @Override
   protected Value combine(Value left, Value right) {
      // Each row's operand values go to the strategy chosen in the constructor; the alternate form
      // below behaves identically.
      return this.strategy.evaluate(left, right);
   }

   @Override
   protected Value combineAlt(Value left, Value right) {
      return this.combine(left, right);
   }

   /**
    * Yields FALSE for every pair, null operands included, because its null check is switched off.
    */
   class FalseStrategy extends CriteriaPredicate.ComparisonStrategy {
      private FalseStrategy() {
         super();
      }

      @Override
      protected boolean isNullOperand(Value left, Value right) {
         return false;
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         return TriState.FALSE;
      }
   }

   /**
    * Matches only when the right value is an ExpressionList containing the left; any other right
    * value makes IN false.
    */
   class InStrategy extends CriteriaPredicate.ComparisonStrategy {
      private InStrategy() {
         super();
      }

      protected boolean matchesSubQuery(Value left, Value right, ExecutionContext context) {
         return !(right instanceof ExpressionList)?false:((ExpressionList)right).contains(left, context);
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         return !this.matchesSubQuery(left, right, context)?TriState.FALSE:TriState.TRUE;
      }
   }

   /**
    * TRUE whenever the values do not compare equal; null operands are caught by the base null
    * check and yield UNKNOWN.
    */
   class NotEqualStrategy extends CriteriaPredicate.ComparisonStrategy {
      private NotEqualStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         return left.compareTo(right, context) == 0?TriState.FALSE:TriState.TRUE;
      }
   }

   /**
    * Evaluates SQL LIKE by translating the pattern to an anchored regex. A constant pattern is
    * compiled once in prepare; otherwise compare recompiles from each row's right value.
    */
   class LikeStrategy extends CriteriaPredicate.ComparisonStrategy {
      private Pattern pattern;
      private String escape;
      /**
       * Set when the pattern came from a constant, so compare never recompiles it.
       */
      private boolean compiled;

      public LikeStrategy(String escape) {
         super();
         this.escape = escape;
      }

      /**
       * Backslash-escapes every regex metacharacter in the set, e.g. a.b becomes a\.b.
       */
      private String escapeRegex(String s1) {
         Matcher m = CriteriaPredicate.SPECIAL_CHARS.matcher(s1);
         return m.replaceAll("\\\\$0");
      }

      /**
       * Replaces unescaped occurrences of toReplace and keeps escaped ones literal. It finds the
       * first escape+toReplace pair and counts the consecutive escape characters ending there. An
       * odd count means the pair is a real escape: the text before it is replaced, the escape is
       * dropped and the rest is handled recursively. Example: 50\%% with % gives 50 + % + .*. An
       * even count, or no pair, replaces every occurrence.
       */
      private String replaceUnescaped(String value, String toReplace, String replaceWith) {
         int numSlashes = 0;
         int pos = value.indexOf(this.escape + toReplace);

         for(int i = pos; i >= 0 && value.substring(i, i + 1).equals(this.escape); --i) {
            ++numSlashes;
         }

         if(numSlashes % 2 > 0) {
            String head = value.substring(0, pos);
            String rest = this.replaceUnescaped(value.substring(pos + 2), toReplace, replaceWith);
            return head.replace(toReplace, replaceWith) + toReplace + rest;
         } else {
            return value.replace(toReplace, replaceWith);
         }
      }

      /**
       * Example: a[bc]% becomes a\[bc\]%, then a\[bc\].*, and restoring the brackets and caret
       * gives ^a[bc].*$, so bracket classes stay active while other metacharacters stay literal.
       */
      private String toRegex(String source) {
         String s = this.escapeRegex(source);
         s = this.replaceUnescaped(s, "%", ".*");
         s = this.replaceUnescaped(s, "_", ".");
         s = s.replace(this.escape + "[", "[");
         s = s.replace(this.escape + "]", "]");
         s = s.replace(this.escape + "^", "^");
         return "^" + s + "$";
      }

      @Override
      public void prepare(ChannelAccess left, ChannelAccess right) throws Exception {
         // A non-constant pattern is left uncompiled here and is built per row in compare.
         if(right.isConstant()) {
            this.compilePattern(right.evaluate((ValueList) null));
            this.compiled = true;
         }

      }

      private void compilePattern(Value right) {
         // A null pattern value leaves pattern null, which compare reports as UNKNOWN.
         if(right != null && !right.isNull()) {
            String sp = this.toRegex(right.getObject().toString());
            // Pattern.DOTALL, plus Pattern.CASE_INSENSITIVE when the context asks for it
            int p = 32;
            if(this.getContext().isCaseInsensitive()) {
               p |= 2;
            }

            this.pattern = Pattern.compile(sp, p);
            return;
         }

         this.pattern = null;
      }

      @Override
      protected boolean isNullOperand(Value left, Value right) {
         // Only a null left value short-circuits; a null pattern reaches compare and yields
         // UNKNOWN there.
         return left.isNull();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         if(!this.compiled) {
            this.compilePattern(right);
         }

         if(this.pattern == null) {
            return TriState.UNKNOWN;
         } else {
            // The left value is matched through its toString form against the whole pattern.
            String s = left.getObject().toString();
            Matcher m = this.pattern.matcher(s);
            boolean match = m.matches();
            return match?TriState.TRUE:TriState.FALSE;
         }
      }
   }

   class LessEqualStrategy extends CriteriaPredicate.ComparisonStrategy {
      private LessEqualStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         // TRUE when left orders before or equal to right under the context's comparison.
         int v = left.compareTo(right, context);
         return v <= 0?TriState.TRUE:TriState.FALSE;
      }
   }

   class LessThanStrategy extends CriteriaPredicate.ComparisonStrategy {
      private LessThanStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         // TRUE only when left orders strictly before right.
         int v = left.compareTo(right, context);
         return v < 0?TriState.TRUE:TriState.FALSE;
      }
   }

   /**
    * IS NOT reuses the not-equal comparison but lets null operands reach compareTo instead of
    * yielding UNKNOWN.
    */
   class IsNotStrategy extends CriteriaPredicate.NotEqualStrategy {
      private IsNotStrategy() {
         super();
      }

      @Override
      protected boolean isNullOperand(Value left, Value right) {
         return false;
      }
   }

   /**
    * IS likewise passes null operands on to the equality comparison.
    */
   class IsStrategy extends CriteriaPredicate.EqualStrategy {
      private IsStrategy() {
         super();
      }

      @Override
      protected boolean isNullOperand(Value left, Value right) {
         return false;
      }
   }

   class EqualStrategy extends CriteriaPredicate.ComparisonStrategy {
      private EqualStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         return left.compareTo(right, context) == 0?TriState.TRUE:TriState.FALSE;
      }
   }

   class GreaterThanStrategy extends CriteriaPredicate.ComparisonStrategy {
      private GreaterThanStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         // TRUE only when left orders strictly after right.
         int v = left.compareTo(right, context);
         return v > 0?TriState.TRUE:TriState.FALSE;
      }
   }

   /**
    * Every non-null pair yields UNKNOWN, the same answer that null operands get from the base
    * check.
    */
   class UnknownStrategy extends CriteriaPredicate.ComparisonStrategy {
      private UnknownStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         return TriState.UNKNOWN;
      }
   }

   /**
    * Inverse of InStrategy, so a right value that is not an ExpressionList makes NOT IN true.
    */
   class NotInStrategy extends CriteriaPredicate.InStrategy {
      private NotInStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         return this.matchesSubQuery(left, right, context)?TriState.FALSE:TriState.TRUE;
      }
   }

   /**
    * Looks the left value up in the subquery's row map; the right value is cast without a check,
    * so it must be an OrderedValueMap.
    */
   class InSubQueryStrategy extends CriteriaPredicate.InStrategy {
      private InSubQueryStrategy() {
         super();
      }

      @Override
      protected boolean matchesSubQuery(Value left, Value right, ExecutionContext context) {
         return ((OrderedValueMap)right).contains(left);
      }
   }

   class GreaterEqualStrategy extends CriteriaPredicate.ComparisonStrategy {
      private GreaterEqualStrategy() {
         super();
      }

      @Override
      protected TriState compare(Value left, Value right, ExecutionContext context) {
         // TRUE when left orders after or equal to right.
         return left.compareTo(right, context) >= 0?TriState.TRUE:TriState.FALSE;
      }
   }

   /**
    * Base of all strategies: initialize stores the context and records which operands are
    * constant, and evaluate handles nulls and the date error mode before calling compare.
    * initialize must run before evaluate, because evaluate uses the stored context.
    */
   abstract class ComparisonStrategy {
      private ExecutionContext context;
      /**
       * Whether the left [0] and right [1] operands are constant, as recorded by initialize.
       */
      private boolean[] nullFlags;
      /**
       * The error mode is decided once, on the first pair of non-null values, and then reused.
       */
      private boolean firstCall;
      /**
       * When set, compare runs with the context's ignore-errors flag switched on.
       */
      private boolean nullSafe;

      private ComparisonStrategy() {
         this.nullFlags = new boolean[]{false, false};
         this.firstCall = true;
      }

      protected ExecutionContext getContext() {
         return this.context;
      }

      protected boolean isNullOperand(Value left, Value right) {
         return left.isNull() || right.isNull();
      }

      public OptionValue evaluate(Value left, Value right) {
         if(this.isNullOperand(left, right)) {
            return TriState.UNKNOWN;
         } else {
            if(this.firstCall) {
               // A DATE operand compared against a constant operand
               this.nullSafe = left.getType() == Types.DATE && this.nullFlags[1] || right.getType() == Types.DATE && this.nullFlags[0];
               this.firstCall = false;
            }

            // The previous flag is restored in finally, so a failing comparison leaves the context
            // as it was.
            if(this.nullSafe) {
               boolean nullSafeBackup = this.context.isIgnoreErrors();
               this.context.setIgnoreErrors(this.nullSafe);

               try {
                  return this.compare(left, right, this.context);
               } finally {
                  this.context.setIgnoreErrors(nullSafeBackup);
               }
            } else {
               return this.compare(left, right, this.context);
            }
         }
      }

      protected abstract TriState compare(Value left, Value right, ExecutionContext context);

      public void initialize(ExecutionContext context, ChannelAccess left, ChannelAccess right) throws Exception {
         this.context = context;
         this.prepare(left, right);
         // Constness is recorded after prepare, so prepare cannot read these flags.
         this.nullFlags[0] = left.isConstant();
         this.nullFlags[1] = right.isConstant();
      }

      /**
       * No preparation by default; LikeStrategy overrides it.
       */
      public void prepare(ChannelAccess left, ChannelAccess right) throws Exception {}
   }
}
