/*
 * Callback that receives a list of results together with a count.
 */
package JalraTor;

import java.util.List;

public interface ResultCallback<T> {
	void deliver(int count, List<T> result);
}
