package JalraTor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The scalar sub-query nodes that could not be pushed with a table's filter. Their values are put
 * into the pushed criteria as literals instead; nodes are told apart by identity, not by value.
 */
class FilterCollector {
	private final Set<ExprNode> nodes = Collections.newSetFromMap(new IdentityHashMap<ExprNode, Boolean>());

	public void add(ExprNode node) {
		nodes.add(node);
	}

	public boolean contains(ExprNode node) {
		return nodes.contains(node);
	}
}
