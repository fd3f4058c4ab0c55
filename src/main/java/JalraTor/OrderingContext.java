package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SortOrder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The items of a GROUP BY or an ORDER BY, of a statement or of an OVER window: the nodes built
 * for them are its children, and its value for a row is the group of their values, the key that
 * rows are grouped or sorted by.
 */
class OrderingContext extends AbstractNode {
	private final SqlCollection<SqlExpression> groupBy;
	private final SqlCollection<SqlOrderSpec> orderBy;
	private final List<ChannelAccess> items = new ArrayList<ChannelAccess>();
	private Hashtable specMap;
	private int arrivals;

	public OrderingContext(SqlCollection<SqlExpression> groupBy, SqlCollection<SqlOrderSpec> orderBy, WindowAggregateColumn group) {
		super(groupBy != null ? "GROUP BY" : "ORDER BY", group);
		this.groupBy = groupBy;
		this.orderBy = orderBy;
	}

	/**
	 * The ORDER BY spec that each child was built from, keyed by the child.
	 */
	public void setSpecMap(Hashtable specMap) {
		this.specMap = specMap;
	}

	/**
	 * The ORDER BY specs of the children still held, in their order; without a spec map, the
	 * ORDER BY that the context was made with.
	 */
	public SqlCollection<SqlOrderSpec> getOrderByColumns() {
		if (specMap == null) {
			return orderBy;
		}
		SqlCollection<SqlOrderSpec> columns = new SqlCollection<SqlOrderSpec>();
		for (ChannelAccess item : items) {
			SqlOrderSpec spec = (SqlOrderSpec) specMap.get(item);
			if (spec != null) {
				columns.add(spec);
			}
		}
		return columns;
	}

	/**
	 * Moves a GROUP BY item that an ORDER BY item matched to the front of the key. The ORDER BY is
	 * matched from its last item to its first, so the matched items end up in its order, and
	 * sorting by the group key serves the sort.
	 */
	public void addOrderedItem(ChannelAccess item) {
		if (items.remove(item)) {
			items.add(0, item);
		}
	}

	public void removeItem(ChannelAccess item) {
		items.remove(item);
	}

	@Override
	public boolean isGroupBy() {
		return groupBy != null || super.isGroupBy();
	}

	@Override
	public boolean isOrderBy() {
		return (groupBy == null && orderBy != null) || super.isOrderBy();
	}

	/*
	 * A statement's GROUP BY keys the rows by group and its ORDER BY sorts them by its key; neither
	 * gives a column of the result. Those of an OVER window answer as the window does.
	 */
	@Override
	public boolean isConditional() {
		return getParent() == null ? groupBy != null : super.isConditional();
	}

	@Override
	public boolean isSortKey() {
		return getParent() == null ? isOrderBy() : super.isSortKey();
	}

	@Override
	public boolean isOrderByNode() {
		return getParent() == null ? isOrderBy() : super.isOrderByNode();
	}

	@Override
	public boolean isHiddenNode() {
		return getParent() == null ? groupBy != null : super.isHiddenNode();
	}

	/**
	 * A null old child appends the new one; otherwise the new one takes the old one's place.
	 */
	@Override
	public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
		int index = oldChild == null ? -1 : items.indexOf(oldChild);
		if (index < 0) {
			items.add(newChild);
		} else {
			items.set(index, newChild);
			if (specMap != null && specMap.containsKey(oldChild)) {
				specMap.put(newChild, specMap.remove(oldChild));
			}
		}
	}

	@Override
	public void bindPair(ChannelAccess oldChild, ChannelAccess newChild) {
		replaceChild(oldChild, newChild);
	}

	@Override
	public List<ChannelAccess> getChildren() {
		return items;
	}

	/**
	 * The statement's ORDER BY tells rows apart by their arrival last, so that rows of equal items
	 * keep their order and none takes another's place.
	 */
	@Override
	protected Value process(ValueList row) throws Exception {
		OrGroup key = new OrGroup();
		for (ChannelAccess item : items) {
			key.addNode(item.evaluate(row), isDescending(item));
		}
		if (getParent() == null && isOrderBy()) {
			key.addNode(new DoubleValue(++arrivals));
		}
		return key;
	}

	@Override
	public Value lookupOwner(ValueList row) throws Exception {
		OrGroup key = new OrGroup();
		for (ChannelAccess item : items) {
			key.addNode(item.lookupOwner(row), isDescending(item));
		}
		return key;
	}

	/**
	 * An ORDER BY item takes its spec; a GROUP BY item that serves the ORDER BY stands where
	 * addOrderedItem put it, at the place of the ORDER BY item that matched it.
	 */
	private boolean isDescending(ChannelAccess item) {
		SqlOrderSpec spec = specMap == null ? null : (SqlOrderSpec) specMap.get(item);
		int index = items.indexOf(item);
		if (specMap == null && orderBy != null && index >= 0 && index < orderBy.size()) {
			spec = orderBy.get(index);
		}
		return spec != null && spec.getOrder() == SortOrder.Desc;
	}
}
