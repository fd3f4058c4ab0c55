package JalraTor;

import java.util.List;

/**
 * A group of query nodes that stand for one column, with the position the group was given.
 */
interface ItemContainer {
	int getCount();

	void setCount(int count);

	List<ColumnRef> getItems();

	void addItem(ColumnRef node);
}
