/*
 * Represents a leaf of a query's expression tree that is either a plain column reference with no
 * expression, or a literal or parameter expression. resolveParameter resolves a literal or
 * parameter once into a Value, through toFieldValue for literals, together with its ColumnInfo. A
 * column instead gets its ColumnInfo and row slot from setColumnInfo and reads its value from each
 * row in evaluateRow, which every row-evaluation method shares. Grouping, sorting and similar
 * flags come from the parent node, and withIndex copies are blank subclass nodes from newInstance
 * that receive this node's value, indexes and original expression.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SqlColumnNode implements ColumnRef {
    public static String constantMarker = "@Const@";
    /**
     * Row slot that evaluateRow reads for a column reference; it stays -1 until setDepth or
     * setColumnInfo sets it.
     */
    private int valueIndex;
    /**
     * Row slot read by getRowValue, kept apart from valueIndex; it stays -1 until setColumnIndex.
     */
    private int columnIndex;
    /**
     * Set only when the node has no parent; with a parent, setDataIndex forwards the index and
     * this field stays -1.
     */
    private int dataIndex;
    private ExprNode parentNode;
    /**
     * For a literal or parameter, the value resolved once; for a column, the item from the last
     * row evaluated. It is null until one of these happens.
     */
    private Value value;
    /**
     * Null for a plain column reference; otherwise the literal or parameter expression, whose
     * presence decides the node's kind throughout.
     */
    private SqlExpression expression;
    private String name;
    private String columnName;
    private String alias;
    private SqlTable table;
    private ColumnInfo columnInfo;
    /**
     * Set by resolveParameter so its work runs once; refresh clears it.
     */
    private boolean resolved;
    /**
     * Marks a pseudo-column; once resolveParameter sets it, it stays set unless setFlag clears it.
     */
    private boolean pseudoColumn;
    private SqlExpression originalExpression;
    /**
     * Returned by count and replaced on copies made by withIndex.
     */
    private int position;
    private ItemList3 item;
    private int index = -1;
    private int ordinal = -1;
    private int kind;
    private int level;
    private int size;
    /**
     * When set, resolveOwner returns it instead of evaluating the row.
     */
    private Value owner;

    protected SqlColumnNode(SqlExpression originalExpression, SqlExpression expression, String name, SqlTable sqlTable, String columnName, String alias, ExprNode parentNode) {
        this.resolved = false;
        this.pseudoColumn = false;
        this.position = -1;
        this.valueIndex = -1;
        this.columnIndex = -1;
        this.dataIndex = -1;
        this.expression = expression;
        this.originalExpression = originalExpression;
        this.name = name;
        this.table = sqlTable;
        this.columnName = columnName;
        // Without an explicit alias, the table's alias is used, or null when there is no table;
        // for example, a null alias with a table aliased "t" gives "t".
        this.alias = alias == null ? sqlTable == null ? null : sqlTable.getAlias() : alias;
        this.parentNode = parentNode;
    }

    @Override
    public ColumnRef copy() throws Exception {
        // A copy keeps this node's own position and item; withIndex is the shared path.
        return withIndex(this.position, this.item);
    }

    @Override
    public ColumnRef withIndex(int newPosition, ItemList3 newItem) throws Exception {
        // The subclass builds the new node, so its name, table, column name, alias, expression and
        // column info are whatever newInstance sets. Only the value, the three row indexes, the
        // original expression, the position and the item are copied here, and the value object is
        // shared by reference.
        SqlColumnNode node = newInstance();
        node.value = this.value;
        node.columnIndex = this.columnIndex;
        node.dataIndex = this.dataIndex;
        node.valueIndex = this.valueIndex;
        node.originalExpression = this.originalExpression;
        node.position = newPosition;
        node.item = newItem;
        return node;
    }

    private ColumnInfo createColumnInfo(String str, int dataType, int length) {
        // Metadata for a resolved literal or parameter, built with ordinal -1, the label str, this
        // node's column name, dataType and length; the remaining arguments are fixed.
        return new MetaInfo(-1, "", "", "", "", str, getColumnName(), dataType, 0, length, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    @Override
    public void handle(Object obj) {
    }

    @Override
    public boolean matches4(Object obj) {
        // Identity, not equals: only the exact expression object this node was built from matches.
        return obj != null && this.originalExpression == obj;
    }

    @Override
    public boolean handleAll(List<Object> list) {
        // A null or empty list matches nothing.
        if (list == null) {
            return false;
        }
        Iterator<Object> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (matches4(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDistinct() {
        // True when the node's expression is a query parameter; isParameter and the kind checks
        // further down rely on this.
        return SqlParser.isParameter(this.expression);
    }

    @Override
    public SqlExpression getOrderClause() {
        return this.originalExpression;
    }

    @Override
    public void addChild(ExprNode node) {
        // Sets this node's parent; setExpressionNode also goes through here.
        this.parentNode = node;
    }

    protected void setName(String str) {
        this.name = str;
    }

    @Override
    public void setTable(SqlTable sqlTable) {
        this.table = sqlTable;
        // A null or empty table alias leaves the earlier alias in place.
        if (sqlTable != null && sqlTable.getAlias() != null && sqlTable.getAlias().length() > 0) {
            this.alias = sqlTable.getAlias();
        }
    }

    protected ExprNode getParentRef() {
        return this.parentNode;
    }

    @Override
    public String getAlias3() {
        return this.name;
    }

    @Override
    public SqlTable getTable() {
        return this.table;
    }

    public String getTableName() {
        return this.table == null ? null : this.table.getName();
    }

    @Override
    public String getColumnName() {
        return this.columnName;
    }

    @Override
    public String getAlias4() {
        return this.alias;
    }

    @Override
    public boolean parentHasLock() {
        // Without a parent the answer is false; otherwise it is the parent's answer. Every other
        // parentIs check follows the same rule.
        return (getParentNode() == null || !getParentNode().parentHasLock()) ? false : true;
    }

    @Override
    public boolean parentIsHidden() {
        return (getParentNode() == null || !getParentNode().parentIsHidden()) ? false : true;
    }

    @Override
    public boolean parentIsGrouped() {
        return (getParentNode() == null || !getParentNode().parentIsGrouped()) ? false : true;
    }

    @Override
    public boolean hasExpression() {
        return this.expression != null;
    }

    @Override
    public boolean parentIsSorted() {
        return (getParentNode() == null || !getParentNode().parentIsSorted()) ? false : true;
    }

    @Override
    public boolean parentIsDistinct() {
        return (getParentNode() == null || !getParentNode().parentIsDistinct()) ? false : true;
    }

    @Override
    public boolean parentIsOrdered() {
        return (getParentNode() == null || !getParentNode().parentIsOrdered()) ? false : true;
    }

    @Override
    public boolean parentIsAggregated() {
        return (getParentNode() == null || !getParentNode().parentIsAggregated()) ? false : true;
    }

    @Override
    public void acceptVisitor(JoinRowIndex index) {
    }

    @Override
    public boolean parentIsResolved() {
        return (getParentNode() == null || !getParentNode().parentIsResolved()) ? false : true;
    }

    @Override
    public ExprNode getParentNode() {
        return this.parentNode;
    }

    @Override
    public Object getValue() {
        // Requires a bound value; before resolution or a row read, value is null.
        return this.value.getValue();
    }

    @Override
    public void clearValue(Object obj) {
    }

    @Override
    public void setValue(Object obj) {
        // Does nothing while no value is bound, rather than creating one.
        if (this.value != null) {
            this.value.setValue(obj);
        }
    }

    @Override
    public void resolveParameter(ExecutionContext execContext) throws Exception {
        String replaceString;
        // Resolution happens once; later calls return here until refresh clears the flag.
        if (this.resolved) {
            return;
        }
        // Plain columns skip resolution and only go through the pseudo-column check below.
        if (hasExpression()) {
            boolean localTime = execContext.useRsbTime();
            if (isDistinct()) {
                // The parameter is looked up by name in the context. Its value keeps both the
                // original object and its string form, and the column info is named after the
                // parameter, with the length of that string.
                QueryParameter parameter = execContext.findParameter(((SqlValueExpression) this.expression).getParameterName());
                this.value = new OptionValue(parameter.getOriginalValue(), parameter.getValueAsString(), parameter.getDataType(), localTime);
                this.columnInfo = createColumnInfo(parameter.getName(), parameter.getDataType(), this.value.toString().length());
            } else {
                // A literal is evaluated once; a null value appears as "<null>" in the text used
                // for the label and the length.
                SqlValue evaluate = this.expression.evaluate();
                String valueAsString = evaluate.getValueAsString("<null>");
                this.value = toFieldValue(evaluate, valueAsString, execContext);
                // The label is the column name when there is one, and the value text otherwise;
                // for example, literal 42 with no column name gives label "42" and length 2.
                if (getColumnName() == null || getColumnName().length() == 0) {
                    replaceString = valueAsString;
                } else {
                    replaceString = getColumnName();
                }
                this.columnInfo = createColumnInfo(replaceString, evaluate.getDataType(), valueAsString.length());
            }
        }
        // The flag is sticky: if already true it stays true, and otherwise it becomes true when
        // the column info's IsPseudoColumn extra info equals "true" in any letter case.
        this.pseudoColumn = this.pseudoColumn || (this.columnInfo != null && StringUtils3.equalsIgnoreCase(this.columnInfo.getExtraInfo("IsPseudoColumn"), "true"));
        this.resolved = true;
    }

    /**
     * Wraps an evaluated SQL value in an OptionValue chosen by value type, keeping str as the
     * display text together with the SQL data type; only date/time values receive the context's
     * time setting.
     */
    public static Value toFieldValue(SqlValue sqlValue, String str, ExecutionContext execContext) throws Exception {
        SqlValueType valueType = sqlValue.getValueType();
        int dataType = sqlValue.getDataType();
        if (valueType == SqlValueType.BOOLEAN) {
            // A missing original value stays null rather than becoming false.
            return new OptionValue(sqlValue.getOriginalValue() == null ? null : Boolean.valueOf(sqlValue.getValueAsBool(false)), str, dataType, false);
        }
        if (valueType == SqlValueType.DATETIME) {
            Object originalValue = sqlValue.getOriginalValue();
            // Values already in date or time form are kept as they are.
            if ((originalValue instanceof DateTimeValue) || (originalValue instanceof TimeValue2)) {
                return new OptionValue(originalValue, str, dataType, execContext.useRsbTime());
            }
            DateTimeValue dateValue;
            if (originalValue == null) {
                dateValue = null;
            } else if (dataType == 92) {
                // time values go through the context's converter
                dateValue = (DateTimeValue) execContext.getValueConverter(true).getValueAsObject(sqlValue.getValueAsString(null), dataType, 0, null);
            } else {
                // Other date/time data types go through the value's own date conversion.
                dateValue = sqlValue.getValueAsDate(null);
            }
            return new OptionValue(dateValue, str, dataType, execContext.useRsbTime());
        } else if (valueType == SqlValueType.NUMBER) {
            Object originalValue2 = sqlValue.getOriginalValue();
            Object number;
            // A number given as text is converted with BigDecimal 0.0 passed as the fallback; a
            // number already in numeric form is kept as given.
            if (originalValue2 instanceof String) {
                number = sqlValue.getValueAsNumber(new BigDecimal("0.0"));
            } else {
                number = originalValue2;
            }
            return new OptionValue(number, str, dataType, false);
        } else if (valueType == SqlValueType.NULL) {
            // Every NULL value shares one constant.
            return OptionValue.NULL_VALUE;
        } else {
            // Strings are taken as text, and every other type keeps its original object.
            if (valueType == SqlValueType.STRING) {
                return new OptionValue(sqlValue.getValueAsString(null), str, dataType, false);
            }
            return new OptionValue(sqlValue.getOriginalValue(), str, dataType, false);
        }
    }

    @Override
    public Value evaluateRow(ValueList row) throws Exception {
        // A pseudo-column with no row slot reads as NULL without touching the row.
        if (canRead() && this.valueIndex < 0) {
            return OptionValue.NULL_VALUE;
        }
        // A column reads its slot and keeps the item in value, so getValue and compareValue
        // reflect the last row read; a column with no slot gives NULL. A literal or parameter
        // ignores the row and returns its resolved value.
        if (!isEvaluable()) {
            if (this.valueIndex >= 0) {
                this.value = row.getItem(this.valueIndex);
            } else {
                return OptionValue.NULL_VALUE;
            }
        }
        return this.value;
    }

    @Override
    public Value getRowValue(ValueList row) throws Exception {
        // Returns null when columnIndex is unset, the row is null, or the row is too short; for
        // example, columnIndex 3 on a three-item row gives null.
        if (this.columnIndex < 0 || row == null || row.size() <= this.columnIndex) {
            return null;
        }
        return row.getItem(this.columnIndex);
    }

    @Override
    public int compareValue(Value other, ExecutionContext execContext) {
        // Unbound values order first: null against null gives 0, null against a value gives
        // -2147483647, and a value against null gives Integer.MAX_VALUE. Otherwise the bound value
        // does the comparison.
        if (this.value == null) {
            return other == null ? 0 : -2147483647;
        } else if (other == null) {
            return Integer.MAX_VALUE;
        } else {
            return this.value.compareValue(other, execContext);
        }
    }

    @Override
    public void setDepth(int index) {
        // The depth is the same field as the row slot that evaluateRow reads.
        this.valueIndex = index;
    }

    @Override
    public int getDepth() {
        return this.valueIndex;
    }

    @Override
    public void setColumnIndex(int index) {
        this.columnIndex = index;
    }

    @Override
    public int getColumnIndex() {
        return this.columnIndex;
    }

    @Override
    public void setDataIndex(int index) {
        // With a parent, the index goes to the parent and this node's own dataIndex is left
        // unchanged.
        if (getParentNode() != null) {
            getParentNode().setDataIndex(index);
        } else {
            this.dataIndex = index;
        }
    }

    @Override
    public int getDataIndex() {
        return this.dataIndex;
    }

    @Override
    public boolean isNull() {
        return this.value == null || this.value.isNull();
    }

    @Override
    public int getDataType() {
        if (this.value == null) {
            // With no bound value, the NULL type code is reported.
            return ColumnTypes.TypeCode.NULL_TYPE.getCode();
        }
        return this.value.getDataType();
    }

    @Override
    public int getScale() {
        if (this.value == null) {
            // -99 is returned when no value is bound.
            return -99;
        }
        return this.value.getScale();
    }

    @Override
    public void linkChildren(ChannelAccess first, ChannelAccess second) {
    }

    @Override
    public List<ChannelAccess> getChildren() {
        return null;
    }

    @Override
    public boolean isSameAs(ExprNode other, ExecutionContext execContext) throws Exception {
        // Two ColumnRef nodes of different kinds never match. Two plain columns must share name
        // and table alias, ignoring case, and then pass columnsEqual; two literals are resolved
        // and compared by value; two parameters match on parameter name alone.
        if (other instanceof ColumnRef) {
            ColumnRef otherNode = (ColumnRef) other;
            if (!isDistinct() && !otherNode.isDistinct()) {
                if (hasExpression() ^ otherNode.hasExpression()) {
                    return false;
                }
                if (!hasExpression()) {
                    // Both nodes must have a table set, since their aliases are compared.
                    if (!StringUtils3.equalsIgnoreCase(getAlias3(), otherNode.getAlias3()) || !StringUtils3.equalsIgnoreCase(getTable().getAlias(), otherNode.getTable().getAlias())) {
                        return false;
                    }
                } else {
                    // Both sides are resolved so that each holds its value before comparing; this
                    // result is returned without consulting columnsEqual.
                    resolveParameter(execContext);
                    otherNode.resolveParameter(execContext);
                    return compareValue(otherNode, execContext) == 0;
                }
            } else if (isDistinct() && otherNode.isDistinct()) {
                SqlValueExpression sqlValueExpression = (SqlValueExpression) getWhereClause();
                SqlValueExpression sqlValueExpression2 = (SqlValueExpression) otherNode.getWhereClause();
                return StringUtils3.equalsIgnoreCase(sqlValueExpression.getParameterName(), sqlValueExpression2.getParameterName());
            } else {
                return false;
            }
        } else if (!StringUtils3.equalsIgnoreCase(getLookupName(), other.getLookupName())) {
            return false;
        }
        return AbstractColumnSource.columnsEqual(this, other, execContext);
    }

    @Override
    public void setValueObject(Value newValue) {
    }

    @Override
    public Value getEvaluated() {
        return null;
    }

    @Override
    public String getLookupName() {
        return getAlias3();
    }

    @Override
    public SqlExpression getWhereClause() {
        return this.expression;
    }

    @Override
    public ExprNode[] asArray() {
        return new ExprNode[]{this};
    }

    @Override
    public ColumnInfo getColumnInfo(int ordinal, int unused) {
        // Column info exists only after resolveParameter on a literal or parameter, or after
        // setColumnInfo. Otherwise the error names the object, qualified by table alias or table
        // name; for example, alias "t" and name "x" give "Object with name t.x is not existing ".
        if (this.columnInfo == null) {
            if (this.table == null) {
                throw new RuntimeException("Object with name " + this.name + " is not existing ");
            }
            throw new RuntimeException("Object with name " + (this.table.hasAlias() ? this.table.getAlias() : this.table.getName()) + "." + this.name + " is not existing ");
        }
        // The copy carries the requested ordinal; the second argument is not used.
        return MetaInfo.createFrom(ordinal, this.columnInfo.getTableName(), this.columnInfo.getTableAlias(), this.columnInfo.getColumnName(), this.columnInfo.getColumnAlias(), this.columnInfo);
    }

    @Override
    public void setColumnInfo(int index, ColumnInfo sourceInfo) {
        String str;
        boolean fromSource = false;
        // A "*" node takes both its name and its column name from the source's column alias before
        // anything else reads them.
        if (StringUtils3.equalsIgnoreCase(getAlias3(), "*")) {
            this.name = sourceInfo.getColumnAlias();
            this.columnName = sourceInfo.getColumnAlias();
        }
        // The source column's position becomes the slot that evaluateRow reads.
        this.valueIndex = index;
        String alias4 = getAlias4();
        // wildcard columns and generated aliases take table and column from the source info
        if (this instanceof QueryResolver.WildcardExpr) {
            fromSource = true;
        } else if (!StringUtils3.isNullOrEmpty(alias4) && alias4.startsWith("mq1234567890")) {
            fromSource = true;
        }
        // From the source come the table name, the column name (as this node's name) and the table
        // alias. Otherwise the node's own table name and alias are used, which requires a table to
        // be set.
        if (fromSource) {
            str = sourceInfo.getTableName();
            this.name = sourceInfo.getColumnName();
            alias4 = sourceInfo.getTableAlias();
        } else {
            str = getTable().getName();
            alias4 = getAlias4();
        }
        // The new info keeps the source's ordinal and remaining metadata, but carries this node's
        // lookup name and column name.
        this.columnInfo = MetaInfo.createFrom(sourceInfo.getOrdinal(), str, alias4, getLookupName(), getColumnName(), sourceInfo);
    }

    @Override
    public boolean canRead() {
        // Readable here means a pseudo-column, for which evaluateRow returns NULL when there is no
        // row slot.
        return this.pseudoColumn;
    }

    @Override
    public void setFlag(boolean pseudoColumn) {
        this.pseudoColumn = pseudoColumn;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public int count() {
        // Reports the position given by setPosition or withIndex, -1 by default.
        return this.position;
    }

    protected void setPosition(int newPosition) {
        this.position = newPosition;
    }

    @Override
    public ItemList3 getItem() {
        return this.item;
    }

    /*
     * The node as an expression tree: a leaf, with neither operator nor operands.
     */
    @Override
    public String getOperator() {
        return null;
    }

    @Override
    public ExprNode getOperand() {
        return null;
    }

    @Override
    public void setOperands(ChannelAccess left, ChannelAccess right) {
    }

    /**
     * A leaf stands for itself.
     */
    @Override
    public List<ChannelAccess> getConditions() {
        List<ChannelAccess> conditions = new ArrayList<ChannelAccess>();
        conditions.add(this);
        return conditions;
    }

    @Override
    public void bindPair(ChannelAccess child, ChannelAccess source) {
    }

    @Override
    public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
    }

    @Override
    public void insertChild(ChannelAccess after, ColumnRef child) {
    }

    @Override
    public ExprNode[] getParts() {
        return asArray();
    }

    @Override
    public ExprNode getParent() {
        return this.parentNode;
    }

    @Override
    public void setExpressionNode(ExprNode presented) {
        addChild(presented);
    }

    /**
     * The node itself is all that a condition over it depends on.
     */
    @Override
    public List<ChannelAccess> getDependencies() {
        List<ChannelAccess> dependencies = new ArrayList<ChannelAccess>();
        dependencies.add(this);
        return dependencies;
    }

    /**
     * Whether the expression this node was built from is one of the operations.
     */
    @Override
    public boolean usesOperation(List<Object> operations) {
        return handleAll(operations);
    }

    /*
     * What the node is: a column read from the row, or a literal or parameter value.
     */
    @Override
    public boolean isColumn() {
        return !hasExpression();
    }

    @Override
    public boolean isParameter() {
        return isDistinct();
    }

    @Override
    public boolean isConstant() {
        return hasExpression() && !isDistinct();
    }

    /**
     * A literal or a parameter reads nothing from the row.
     */
    @Override
    public boolean isEmpty() {
        return hasExpression();
    }

    @Override
    public boolean isWildcard() {
        return "*".equals(this.name);
    }

    @Override
    public boolean isSpecial() {
        return this.pseudoColumn;
    }

    @Override
    public boolean isNegated() {
        return false;
    }

    @Override
    public boolean isFunction() {
        return false;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public boolean isSubquery() {
        return false;
    }

    /*
     * Names.
     */
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getLabel() {
        return this.columnName;
    }

    @Override
    public String getDisplayName() {
        // Falls back to name when no column name was given.
        return this.columnName == null ? this.name : this.columnName;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public String getTableAlias() {
        return this.alias;
    }

    @Override
    public SqlExpression getExpression() {
        return this.expression;
    }

    @Override
    public SqlExpression getBaseExpression() {
        return this.originalExpression;
    }

    /*
     * Positions.
     */
    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getOrdinal() {
        return this.ordinal;
    }

    protected void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public int getKind() {
        return this.kind;
    }

    @Override
    public void setKind(int kind) {
        this.kind = kind;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * A column applies no operation of its own.
     */
    @Override
    public int getOperation() {
        return -1;
    }

    @Override
    public ItemList3 getItems() {
        return this.item;
    }

    @Override
    public ColumnRef derive(int tbl, ItemList3 gen3) throws Exception {
        // derive is withIndex under another name, and merge below likewise only calls mergeFrom.
        return withIndex(tbl, gen3);
    }

    @Override
    public void merge(ColumnRef hrzNdx) throws Exception {
        mergeFrom(hrzNdx);
    }

    /**
     * Drops the value read from the last row; a literal keeps its resolved value.
     */
    @Override
    public void cleanup(boolean containedInStructuralView) {
        if (!hasExpression()) {
            this.value = null;
        }
    }

    @Override
    public void reset() throws Exception {
        // Resetting only drops a column's last row value, the same as cleanup.
        cleanup(false);
    }

    /*
     * Binding and evaluation: a literal or parameter is resolved once against the context, a
     * column reads its slot of the row.
     */
    @Override
    public void bindContext(ExecutionContext context) throws Exception {
        resolveParameter(context);
    }

    @Override
    public void initialize(ExecutionContext ctx) throws Exception {
        // Initializing resolves the node through bindContext.
        bindContext(ctx);
    }

    /**
     * Lets the next resolveParameter read the parameters again.
     */
    @Override
    public void refresh() throws Exception {
        this.resolved = false;
    }

    @Override
    public void prepare(QueryContext ctx) throws Exception {
    }

    @Override
    public void evaluate(QueryContext context) throws Exception {
    }

    @Override
    public void finish() throws Exception {
    }

    @Override
    public void release() throws Exception {
    }

    @Override
    public void setJoinIndex(JoinRowIndex info) {
    }

    @Override
    public void bindRowIndex(JoinRowIndex rowIndex) {
    }

    @Override
    public void setListener(JoinRowIndex listener) {
    }

    /**
     * Each row-evaluation entry point here delegates to evaluateRow and behaves the same; only
     * resolveOwner prefers a stored owner.
     */
    @Override
    public Value evaluate(ValueList row) throws Exception {
        return evaluateRow(row);
    }

    @Override
    public Value evaluateValue(ValueList row) throws Exception {
        return evaluateRow(row);
    }

    @Override
    public Value evaluateDefault(ValueList row) throws Exception {
        return evaluateRow(row);
    }

    @Override
    public Value evaluateItem(ValueList entry) throws Exception {
        return evaluateRow(entry);
    }

    @Override
    public Value getOverValue(ValueList row) throws Exception {
        return evaluateRow(row);
    }

    @Override
    public Value lookupOwner(ValueList row) throws Exception {
        return evaluateRow(row);
    }

    @Override
    public Value resolveOwner(ValueList row) throws Exception {
        return this.owner != null ? this.owner : evaluateRow(row);
    }

    @Override
    public void setOwner(Value owner) {
        this.owner = owner;
    }

    @Override
    public Value getOwner() {
        return this.owner;
    }

    @Override
    public boolean isEquivalent(ExprNode other, ExecutionContext ctx) throws Exception {
        // The context is not used; the match rests on names, table alias and expression text
        // alone.
        return matchesNode(other, null);
    }

    /**
     * Two nodes match when they name the same column of the same table alias, ignoring case, and
     * hold the same expression text.
     */
    @Override
    public boolean matchesNode(ExprNode expr, QueryContext context) throws Exception {
        if (!(expr instanceof ColumnRef)) {
            return false;
        }
        ColumnRef ref = (ColumnRef) expr;
        return StringUtils3.equalsIgnoreCase(getLookupName(), ref.getLookupName())
            && StringUtils3.equalsIgnoreCase(getAlias4(), ref.getAlias4())
            && String.valueOf(this.expression).equals(String.valueOf(ref.getExpression()));
    }

    /*
     * The node's value.
     */
    @Override
    public void setValue(Value newValue) {
        this.value = newValue;
    }

    @Override
    public void setRawValue(Object obj) {
        // Like setValue(Object), this does nothing while no value is bound.
        if (this.value != null) {
            this.value.setRawValue(obj);
        }
    }

    @Override
    public int compareTo(Value other, ExecutionContext execContext) {
        return compareValue(other, execContext);
    }

    @Override
    public int getTypeCode() {
        return getDataType();
    }

    @Override
    public int getExtendedType() {
        // Returns the NULL type code while unbound, and the bound value's extended type otherwise.
        return this.value == null ? ColumnTypes.TypeCode.NULL_TYPE.getCode() : this.value.getExtendedType();
    }

    /**
     * The column was given a label of its own, other than its name.
     */
    @Override
    public boolean isAliased() {
        return this.columnName != null && !StringUtils3.equalsIgnoreCase(this.columnName, this.name);
    }

    @Override
    public String getColumnAlias() {
        return this.columnName;
    }

    /**
     * A pseudo-column or server function value, which the source may leave out of its rows.
     */
    @Override
    public boolean isOptional() {
        return this.pseudoColumn;
    }

    /**
     * Whether the table's rows must be read for this reference.
     */
    @Override
    public boolean isRequired() {
        return !hasExpression() && !isOptional();
    }

    /**
     * A reference used only in the criteria does not count among a column's selected references.
     */
    @Override
    public boolean isExcluded() {
        return isWhere();
    }

    @Override
    public boolean isBound() {
        return this.value != null;
    }

    /**
     * A literal or a parameter belongs to no table in particular.
     */
    @Override
    public boolean isTableAgnostic() {
        return hasExpression();
    }

    @Override
    public boolean isWhereNode() {
        return isWhere();
    }

    @Override
    public boolean isJoinNode() {
        return isJoinCondition();
    }

    @Override
    public boolean isEvaluable() {
        return hasExpression();
    }

    @Override
    public String getText() {
        // The text of the original expression, or the name when there is none.
        return this.originalExpression == null ? this.name : this.originalExpression.toString();
    }

    /*
     * The properties of the column; a node takes its parent's.
     */
    @Override
    public boolean isGrouped() {
        return this.parentNode != null && this.parentNode.isGrouped();
    }

    @Override
    public boolean isSorted() {
        return this.parentNode != null && this.parentNode.isSorted();
    }

    @Override
    public boolean isFiltered() {
        return this.parentNode != null && this.parentNode.isFiltered();
    }

    @Override
    public boolean isIdentity() {
        return this.parentNode != null && this.parentNode.isIdentity();
    }

    @Override
    public boolean isUnique() {
        return this.parentNode != null && this.parentNode.isUnique();
    }

    @Override
    public boolean isPrimaryKey() {
        return this.parentNode != null && this.parentNode.isPrimaryKey();
    }

    @Override
    public boolean isForeignKey() {
        return this.parentNode != null && this.parentNode.isForeignKey();
    }

    @Override
    public boolean isIndexed() {
        return this.parentNode != null && this.parentNode.isIndexed();
    }

    @Override
    public abstract void mergeFrom(ColumnRef node) throws Exception;

    @Override
    public abstract StringBuilder appendTo(StringBuilder sb) throws Exception;

    /**
     * Supplies the blank node that withIndex fills in; each subclass returns an instance of its
     * own type.
     */
    protected abstract SqlColumnNode newInstance() throws Exception;

    @Override
    public abstract void prepare() throws Exception;
}
