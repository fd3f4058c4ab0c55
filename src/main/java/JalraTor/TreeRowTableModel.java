package JalraTor;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of a CustomTable: one row for each visible row of the tree, a name column drawn by
 * the tree and a value column. Expanding or collapsing a group in the tree marks it in the source
 * model, whose row order the table reads through getRowData.
 */
class TreeRowTableModel extends AbstractTableModel {
	private static final int NAME_COLUMN = 0;
	private static final int VALUE_COLUMN = 1;

	private CustomTable table;
	private EntryTreeRenderer rowSource;
	private StatusCallback filterListener;

	public TreeRowTableModel(CustomTable table, EntryTreeRenderer rowSource) {
		this.table = table;
		this.rowSource = rowSource;
		rowSource.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				setGroupCollapsed(event, false);
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				setGroupCollapsed(event, true);
			}
		});
	}

	private void setGroupCollapsed(TreeExpansionEvent event, boolean collapsed) {
		int row = rowSource.getRowForPath(event.getPath());
		if (row > -1) {
			table.sourceModel.setGroupCollapsed(row, collapsed);
		}
		fireTableDataChanged();
	}

	public void setFilterListener(StatusCallback listener) {
		this.filterListener = listener;
	}

	@Override
	public int getRowCount() {
		return rowSource.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Class getColumnClass(int col) {
		return col == NAME_COLUMN ? EntryTreeModel.class : ParameterCellEditor.class;
	}

	/**
	 * A group row is editable in the name column only, an entry row in the value column only; the
	 * listener is told the row's kind and label each time.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		Object node = table.getRowData(row);
		if (node == null) {
			return false;
		}
		boolean group = node instanceof EntryTreeModel.Group;
		String label = group ? ((EntryTreeModel.Group) node).name : ((EntryTreeModel.Entry) node).key;
		if (filterListener != null) {
			filterListener.onStatus(group, label);
		}
		return group ? col == NAME_COLUMN : col == VALUE_COLUMN;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return col == VALUE_COLUMN ? table.getRowObject(row) : null;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (col == VALUE_COLUMN) {
			table.setRowObject(row, value);
		}
	}
}
