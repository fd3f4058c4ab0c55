package JalraTor;

import cdata.sql.SqlFormulaColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An aggregate with an OVER window. Its value is not known while rows are read: each row holds a
 * place for it, followed by the values of the window's items (the argument, the PARTITION BY key
 * and the ORDER BY key). Once every row is in, the rows are sorted by partition and order, and
 * each row gets the aggregate of its partition; with an ORDER BY, the aggregate of the rows up to
 * its last peer.
 */
public class WindowAggregateColumn extends AggregateFormulaColumn {
    private OrderingContext partition;
    private OrderingContext order;
    private int startIndex;
    private int valueIndex = -1;
    private int argumentCount;
    private List<ValueList> rows;
    private int startPosition;
    private int endPosition;

    public WindowAggregateColumn(SqlFormulaColumn sqlFormulaColumn, ExprNode condition) {
        super(sqlFormulaColumn, condition);
    }

    /**
     * Ranking and offset functions need their ORDER BY even where it repeats the PARTITION BY.
     */
    public boolean requiresOrder() {
        return !QueryResolver.isAggregateName(getName());
    }

    /**
     * The PARTITION BY and ORDER BY contexts are kept apart from the function's arguments.
     */
    @Override
    public void bindPair(ChannelAccess oldChild, ChannelAccess newChild) {
        if (oldChild == null && newChild instanceof OrderingContext) {
            if (((OrderingContext) newChild).isGroupBy()) {
                this.partition = (OrderingContext) newChild;
            } else {
                this.order = (OrderingContext) newChild;
            }
            return;
        }
        super.bindPair(oldChild, newChild);
    }

    @Override
    public List<ChannelAccess> getChildren() {
        List<ChannelAccess> children = super.getChildren();
        if (children == null) {
            return null;
        }
        if (this.partition != null) {
            children.add(this.partition);
        }
        if (this.order != null) {
            children.add(this.order);
        }
        return children;
    }

    @Override
    public void bindContext(ExecutionContext executionContext) throws Exception {
        super.bindContext(executionContext);
        if (this.partition != null) {
            this.partition.initialize(executionContext);
        }
        if (this.order != null) {
            this.order.initialize(executionContext);
        }
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public boolean isJoinGroup() {
        return true;
    }

    @Override
    public boolean isInWindowFunction() {
        return true;
    }

    /**
     * The nodes whose values each row carries for the window, led by the window itself: its
     * arguments, then the PARTITION BY key, then the ORDER BY key.
     */
    public List<ExprNode> buildGroup(List<ExprNode> leaves) {
        List<ExprNode> group = new ArrayList<ExprNode>();
        group.add(this);
        List<ChannelAccess> arguments = super.getChildren();
        this.argumentCount = arguments == null ? 0 : arguments.size();
        if (arguments != null) {
            group.addAll(arguments);
        }
        if (this.partition != null) {
            group.add(this.partition);
        }
        if (this.order != null) {
            group.add(this.order);
        }
        return group;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * Holds the window's place in the row; the value is set by finish.
     */
    public Value evaluateGroup(ValueList leftRow, ValueList sourceRow, int index) {
        this.valueIndex = index;
        return new DoubleValue(null);
    }

    public void addRow(ValueList row, int total) {
        if (this.rows == null) {
            this.rows = new ArrayList<ValueList>(total);
        }
        this.rows.add(row);
    }

    public List<ValueList> finish(ExecutionContext context) throws Exception {
        List<ValueList> result = this.rows == null ? new ArrayList<ValueList>() : this.rows;
        this.rows = null;
        final int partitionIndex = this.partition == null ? -1 : this.startIndex + this.argumentCount;
        final int orderIndex = this.order == null ? -1 : this.startIndex + this.argumentCount + (this.partition == null ? 0 : 1);
        final ExecutionContext ctx = context;
        Collections.sort(result, new Comparator<ValueList>() {
            public int compare(ValueList a, ValueList b) {
                int c = compareAt(a, b, partitionIndex, ctx);
                return c != 0 ? c : compareAt(a, b, orderIndex, ctx);
            }
        });
        int from = 0;
        while (from < result.size()) {
            int to = from + 1;
            while (to < result.size() && compareAt(result.get(from), result.get(to), partitionIndex, context) == 0) {
                to++;
            }
            computePartition(result, from, to, orderIndex, context);
            from = to;
        }
        return result;
    }

    /**
     * Feeds the rows of one partition to a fresh aggregator. Without an ORDER BY every row gets
     * the total of the partition; with one, each row gets the total up to its last peer.
     */
    private void computePartition(List<ValueList> result, int from, int to, int orderIndex, ExecutionContext context) throws Exception {
        Aggregator aggregator = getAggregator();
        ValueList accumulator = new HashedNodeList(1);
        bindRow(accumulator, 0, false);
        accumulator.add(aggregator.accumulate(null));
        this.startPosition = 0;
        int i = from;
        while (i < to) {
            int last = orderIndex < 0 ? to : i + 1;
            while (last < to && compareAt(result.get(i), result.get(last), orderIndex, context) == 0) {
                last++;
            }
            for (int k = i; k < last; k++) {
                this.endPosition = k - from;
                aggregator.accumulate(this.argumentCount > 0 ? result.get(k).getItem(this.startIndex) : OptionValue.ONE);
            }
            Value total = aggregator.evaluateAt(accumulator);
            for (int k = i; k < last; k++) {
                result.get(k).set(this.valueIndex, new DoubleValue(total.getValue()));
            }
            i = last;
        }
    }

    private static int compareAt(ValueList a, ValueList b, int index, ExecutionContext context) {
        return index < 0 ? 0 : a.getItem(index).compareTo(b.getItem(index), context);
    }

    public int getStartPosition() {
        return this.startPosition;
    }

    public int getEndPosition() {
        return this.endPosition;
    }

    /**
     * 1 when the window ends at the current row, that is when it has an ORDER BY.
     */
    public int getLimitFlag() {
        return this.order == null ? 0 : 1;
    }
}
