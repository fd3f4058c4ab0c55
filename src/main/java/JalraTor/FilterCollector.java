package JalraTor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The scalar sub-query nodes that could not be pushed with a table's filter. Their values are put
 * into the pushed criteria as literals instead; nodes are told apart by identity, not by value.
 */
class FilterCollector {
	private final Set<Condition> nodes = Collections.newSetFromMap(new IdentityHashMap<Condition, Boolean>());

	public void add(Condition node) {
		nodes.add(node);
	}

	public boolean contains(Condition node) {
		return nodes.contains(node);
	}
}
