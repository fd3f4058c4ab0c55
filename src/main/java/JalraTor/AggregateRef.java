package JalraTor;

/**
 * A column that aggregates the rows of a group: it is bound to the group's row and to the
 * position of its argument there, and keeps its place among the select list's aggregates.
 */
public interface AggregateRef {
	void bindRow(ValueList row, int index, boolean isEmptyInput);

	boolean needsFinalTransform();

	boolean isCount();

	String getDisplayName();

	int getDepth();

	void setSize(int size);

	int getSize();

	void setDepth(int depth);
}
