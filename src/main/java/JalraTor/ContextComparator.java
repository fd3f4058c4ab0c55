package JalraTor;

import java.util.Comparator;

/**
 * Orders conditions under the sort order of the context it was made for.
 */
interface ContextComparator extends Comparator<Object> {
	ExecutionContext getSortOrder();
}
