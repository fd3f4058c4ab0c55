package JalraTor;

import java.util.List;

/**
 * The state of a join's current page: the rows read so far and the statistics of its tables.
 */
public interface JoinCursor {
	List<ValueList> getRows();

	JoinRowStats getStats();
}
