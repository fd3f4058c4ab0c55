/*
 * Represents one aggregate call in a SQL formula column: it holds the aggregated expression plus
 * any extra argument nodes, picks an Aggregator by function name, and feeds per-row values into
 * it. Nodes arrive through bindPair, or replaceChild, which delegates to it. The first node
 * becomes the expression and later ones become arguments. bindContext then initializes them and
 * builds the aggregator, which createOwner, lookupOwner and createColumnInfo all dereference, so
 * it must run before them. During accumulation createOwner passes each row's value to the
 * aggregator, and lookupOwner asks the aggregator for its result at a row.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AggregateFormulaColumn extends AbstractColumnSource implements AggregateRef, ChannelAccess {
    /**
     * Static counter shared by every instance; it is read only to build a fallback display name
     * for a '*' argument whose column reference has none.
     */
    private static int aliasSequence = 1;
    private Aggregator aggregator;
    private SqlFormulaColumn formulaColumn;
    private ChannelAccess expression;
    private List<ChannelAccess> arguments;
    /**
     * Set in bindContext when any argument is not empty, unique or a primary key; it makes
     * refreshValues re-evaluate arguments on every row instead of once.
     */
    private boolean nonConstant;
    /**
     * Argument values as last evaluated; null until the first refresh, unless supplied by the list
     * constructor.
     */
    private List<Value> values;
    private int position;
    private int ordinal;
    private ColumnInfo cachedColumnInfo;
    /**
     * Set once setExpression sees a '*' column reference; evaluateValue then yields
     * OptionValue.ONE, and createAggregator accepts it only for the count names.
     */
    private boolean starArgument = false;
    private ValueList currentRow;
    /**
     * When false, createOwner feeds null to the aggregator instead of evaluating the row.
     */
    private boolean aggregating;

    public AggregateFormulaColumn(SqlFormulaColumn sqlFormulaColumn, ExprNode condition) {
        super(sqlFormulaColumn.getColumnName(), condition);
        this.formulaColumn = sqlFormulaColumn;
        startAggregation();
    }

    /**
     * Builds an instance with preset argument values and no name or condition; aggregating stays
     * false and no expression or aggregator is set here.
     */
    public AggregateFormulaColumn(List<Value> list) {
        super(null, null);
        this.values = list;
    }

    protected void startAggregation() {
        this.aggregating = true;
    }

    protected void endAggregation() {
        this.aggregating = false;
    }

    protected void initAggregator(ExprNode condition, ExprNode condition2) throws Exception {
        this.aggregator.init(getName(), this.expression, condition, condition2);
    }

    @Override // JalraTor.AggregateRef
    public void bindRow(ValueList rowContext, int i, boolean isEmptyInput) {
        this.aggregator.bindAccumulator(rowContext, i, isEmptyInput);
        // Kept so getCurrentRow can hand back the row context last bound.
        this.currentRow = rowContext;
    }

    public Value evaluateValue(ValueList rowContext) throws Exception {
        // With '*' every row contributes the constant one, so the count does not depend on any
        // column value.
        return this.starArgument ? OptionValue.ONE : this.expression.evaluate(rowContext);
    }

    public boolean isNonConstant() {
        return this.nonConstant;
    }

    private void refreshValues(ValueList rowContext) throws Exception {
        // Arguments are evaluated on the first row and afterwards only when nonConstant, so
        // constant arguments are computed once and reused.
        if (this.values == null || isNonConstant()) {
            this.values = evaluateArguments(rowContext);
        }
    }

    protected List<Value> evaluateArguments(ValueList rowContext) throws Exception {
        // Returns null rather than an empty list when there are no arguments, which keeps values
        // null and makes refreshValues try again on the next row.
        List<Value> list = null;
        if (this.arguments != null) {
            list = new ArrayList();
            Iterator<ChannelAccess> it = this.arguments.iterator();
            while (it.hasNext()) {
                list.add(it.next().evaluate(rowContext));
            }
        }
        return list;
    }

    protected Aggregator createAggregator(ChannelAccess conditionNode, ExecutionContext executionContext) throws Exception {
        // Column info of the aggregated expression is read once, before the name checks, and
        // handed to each typed aggregator.
        ColumnInfo columnInfo = conditionNode.getColumnInfo(-1, 0);
        // Names match ignoring case; the two count names are checked before the '*' rule, so they
        // are the only functions that accept a '*' argument.
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.countName)) {
            return new CountAggregator(this, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.countBigName)) {
            return new CountBigAggregator(this, executionContext);
        }
        // For example SUM(*) fails here with "Aggregate function SUM cannot contain '*' argument".
        if (this.starArgument) {
            throw new Exception("Aggregate function " + getName().toUpperCase() + " cannot contain '*' argument");
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.avgName)) {
            return new AvgAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.varName)) {
            return new VarAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.varpName)) {
            return new VarpAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.stdevName)) {
            return new StdevAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.stdevpName)) {
            return new StdevpAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.minName)) {
            return new MinAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.maxName)) {
            return new MaxAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.sumName)) {
            return new SumAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.medianName)) {
            return new MedianAggregator(this, columnInfo, executionContext);
        }
        if (StringUtils3.equalsIgnoreCase(getName(), AggregateFunction.stringAggName)) {
            return new StringAggAggregator(this, columnInfo, executionContext);
        }
        // Any other name falls through to a ScalarExpression with a null first argument instead of
        // raising an error.
        return new ScalarExpression(null, columnInfo, executionContext);
    }

    protected Aggregator getAggregator() {
        return this.aggregator;
    }

    protected boolean isGrouped2() {
        return this.aggregator.isAggregate();
    }

    protected boolean isCountable() {
        return this.aggregator.isRowBased();
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ChannelAccess
    public void bindContext(ExecutionContext executionContext) throws Exception {
        // The expression must already have been set through bindPair; arguments are optional.
        Assertions.assertTrue(this.expression != null);
        this.expression.initialize(executionContext);
        if (this.arguments != null) {
            Iterator<ChannelAccess> it = this.arguments.iterator();
            while (it.hasNext()) {
                ChannelAccess next = it.next();
                next.initialize(executionContext);
                // One such argument is enough to make all arguments re-evaluate per row.
                if (!next.isEmpty() && !next.isUnique() && !next.isPrimaryKey()) {
                    this.nonConstant = true;
                }
            }
        }
        // Created last, after the nodes are initialized, because createAggregator reads the
        // expression's column info.
        this.aggregator = createAggregator(this.expression, executionContext);
    }

    @Override // JalraTor.AbstractColumnSource
    protected Value createOwner(ValueList rowContext) throws Exception {
        if (!this.aggregating) {
            return this.aggregator.accumulate((Value) null);
        }
        // The value is evaluated before the arguments are refreshed; both read the same row
        // context.
        Value value = evaluateValue(rowContext);
        refreshValues(rowContext);
        return this.aggregator.accumulate(value);
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    public Value lookupOwner(ValueList rowContext) throws Exception {
        // Each argument is looked up first and its return value ignored; the aggregator alone
        // supplies the result.
        if (this.arguments != null) {
            Iterator<ChannelAccess> it = this.arguments.iterator();
            while (it.hasNext()) {
                it.next().lookupOwner(rowContext);
            }
        }
        return this.aggregator.evaluateAt(rowContext);
    }

    private void setExpression(ChannelAccess conditionNode) {
        // Only a ColumnRef whose alias is '*' is rewritten; any other node, including null, is
        // stored unchanged.
        if (conditionNode != null && (conditionNode instanceof ColumnRef)) {
            ColumnRef columnRef = (ColumnRef) conditionNode;
            if (StringUtils3.equalsIgnoreCase(columnRef.getAlias3(), "*")) {
                this.starArgument = true;
                String displayName = columnRef.getDisplayName();
                if (StringUtils3.isNullOrEmpty(displayName)) {
                    // For example, with name COUNT, no display name and aliasSequence at 1, the
                    // name becomes "COUNT_1".
                    displayName = getName() + "_" + aliasSequence;
                }
                // The '*' is replaced by the numeric literal 1, wrapped with this column and the
                // display name, so later code sees an ordinary expression.
                conditionNode = new AliasedSqlExpression(new SqlValueExpression(SqlValueType.NUMBER, "1"), this, displayName);
            }
        }
        this.expression = conditionNode;
    }

    private void addArgument(ChannelAccess conditionNode) {
        // The list is created lazily, so arguments stays null when only an expression is bound.
        if (this.arguments == null) {
            this.arguments = new ArrayList();
        }
        this.arguments.add(conditionNode);
    }

    private void replaceArgument(ChannelAccess conditionNode, ChannelAccess conditionNode2) {
        if (this.arguments == null) {
            return;
        }
        int i = 0;
        while (true) {
            // Matching uses reference identity; only the first matching entry is replaced, or
            // removed when the new node is null, and an unknown node leaves the list as it was.
            if (i >= this.arguments.size()) {
                break;
            } else if (conditionNode != this.arguments.get(i)) {
                i++;
            } else {
                if (conditionNode2 == null) {
                    this.arguments.remove(i);
                } else {
                    this.arguments.set(i, conditionNode2);
                }
                break;
            }
        }
        // An emptied list goes back to null so "no arguments" has a single form.
        if (this.arguments.size() == 0) {
            this.arguments = null;
        }
    }

    protected List<ChannelAccess> getArguments() {
        return this.arguments;
    }

    public List<Value> getValues() {
        return this.values;
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ChannelAccess
    public void bindPair(ChannelAccess conditionNode, ChannelAccess conditionNode2) {
        // Once a '*' argument is set, later bindings are ignored except in WindowAggregateColumn.
        if (this.starArgument && !(this instanceof WindowAggregateColumn)) {
            return;
        }
        // A null old node means append: bindPair(null,a), bindPair(null,b), bindPair(null,c) gives
        // expression a and arguments [b, c].
        if (conditionNode == null) {
            if (this.expression == null) {
                setExpression(conditionNode2);
                return;
            } else {
                addArgument(conditionNode2);
                return;
            }
        }
        // The old node is compared by identity; if it is not the expression it is treated as an
        // argument to replace or remove.
        if (conditionNode == this.expression) {
            setExpression(conditionNode2);
        } else {
            replaceArgument(conditionNode, conditionNode2);
        }
    }

    @Override
    public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
        bindPair(oldChild, newChild);
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ChannelAccess
    public List<ChannelAccess> getChildren() {
        // Null before the expression is bound; otherwise the expression comes first, then the
        // arguments in order, matching how bindPair filled them.
        if (this.expression == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(this.expression);
        if (this.arguments != null) {
            arrayList.addAll(this.arguments);
        }
        return arrayList;
    }

    @Override // JalraTor.AbstractColumnSource, java.lang.Object
    public int hashCode() {
        return super.hashCode();
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    public boolean isEmpty() {
        // Empty only when an expression is set and it reports empty itself.
        return this.expression != null && this.expression.isEmpty();
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    public boolean isGrouped() {
        return false;
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    public boolean isIdentity() {
        return true;
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    public String getLabel() {
        // Requires the expression to be set, otherwise this dereferences null.
        return this.expression.getLabel();
    }

    @Override // JalraTor.AggregateRef
    public boolean needsFinalTransform() {
        // True only when the aggregator is an AvgAggregator, which createAggregator builds for
        // the avg name.
        return (this.aggregator == null || !(this.aggregator instanceof AvgAggregator)) ? false : true;
    }

    @Override // JalraTor.AggregateRef
    public boolean isCount() {
        // Case-insensitive match against the literal COUNT.
        return StringUtils3.equalsIgnoreCase(getName(), "COUNT");
    }

    @Override // JalraTor.AggregateRef
    public String getDisplayName() {
        return this.formulaColumn.getAlias();
    }

    @Override // JalraTor.AggregateRef
    public int getDepth() {
        // Reads position, which setSize writes; getSize and setDepth pair on ordinal instead.
        return this.position;
    }

    @Override // JalraTor.AggregateRef
    public void setSize(int i) {
        this.position = i;
    }

    @Override // JalraTor.AggregateRef
    public int getSize() {
        return this.ordinal;
    }

    @Override // JalraTor.AggregateRef
    public void setDepth(int i) {
        this.ordinal = i;
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    public ExprNode[] getParts() {
        return new ExprNode[]{this};
    }

    @Override // JalraTor.AbstractColumnSource, JalraTor.ExprNode
    protected ColumnInfo createColumnInfo(int i, int i2) {
        // Built once from the aggregator's type, size, precision and scale, then cached, so later
        // calls return the first result whatever arguments they pass.
        if (this.cachedColumnInfo != null) {
            return this.cachedColumnInfo;
        }
        int columnType = this.aggregator.getColumnType();
        int columnSize = this.aggregator.getColumnSize(columnType, true);
        int scale = this.aggregator.getScale(columnType, true);
        // Uses the function name and the formula column's alias; the remaining text fields are
        // empty strings.
        this.cachedColumnInfo = new MetaInfo(i, "", "", "", "", getName(), getDisplayName(), columnType, 0, columnSize, this.aggregator.getPrecision(columnType, columnSize, true), scale, false, false, false, true, true, false, false, null, null, null);
        return this.cachedColumnInfo;
    }

    public ValueList getCurrentRow() {
        // Null until bindRow has run.
        return this.currentRow;
    }
}
