package JalraTor;

/**
 * An execution tip that a data source leaves for a table: whether the query pushed for it may be
 * cut vertically, into slices that each fetch a part of the columns, and into how many.
 */
public interface VerticalSlicePlan {

	boolean isSliceable();

	int getSlices();
}
