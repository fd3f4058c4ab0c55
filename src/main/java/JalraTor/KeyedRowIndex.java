package JalraTor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * A JoinRowIndex that orders its keys by comparing them as values under the rules of the query's
 * context; the null key sorts first.
 */
class KeyedRowIndex implements JoinRowIndex {
	private final TreeMap<NodeSelector, IndexedRow> rowsByKey;
	private final List<IndexedRow> rows = new ArrayList<IndexedRow>();

	public KeyedRowIndex(final ExecutionContext context) {
		this.rowsByKey = new TreeMap<NodeSelector, IndexedRow>(new Comparator<NodeSelector>() {
			@Override
			public int compare(NodeSelector one, NodeSelector two) {
				if (one == null || two == null) {
					return one == null ? (two == null ? 0 : -1) : 1;
				}
				return one.compareTo(two, context);
			}
		});
	}

	@Override
	public void put(NodeSelector key, IndexedRow row) {
		if (!rowsByKey.containsKey(key)) {
			rowsByKey.put(key, row);
			rows.add(row);
		}
	}

	@Override
	public ValueList rowsFor(NodeSelector key) {
		return rowsByKey.get(key);
	}

	@Override
	public Collection<IndexedRow> values() {
		return rowsByKey.values();
	}

	@Override
	public List<IndexedRow> getRows() {
		return rows;
	}

	@Override
	public boolean isEmpty() {
		return rowsByKey.isEmpty();
	}

	@Override
	public void clear() {
		rowsByKey.clear();
		rows.clear();
	}

	@Override
	public void commit(List records) {
		if (records == null) {
			return;
		}
		for (Object record : records) {
			((ItemContainer2) record).clearFlag();
		}
	}
}
