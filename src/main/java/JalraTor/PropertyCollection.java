package JalraTor;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * Property table of the connection dialog: the name column paints the rows of a tree of groups and
 * entries, the value column edits the entry values. Table rows and tree rows share one index, the
 * row order of ConfigTreeModel.getNodeAt.
 */
class PropertyCollection extends JTable {
	protected ConfigTreeModel propertyModel = null;

	private PropertyTableModel tableModel = null;
	private EntryTreeRenderer nameTree = null;
	private GroupedTableCellRenderer valueRenderer = null;
	private ParameterTableCellEditor valueEditor = null;

	public PropertyCollection() {
	}

	public void setPropertyModel(ConfigTreeModel model) {
		this.propertyModel = model;
	}

	/**
	 * Call after setPropertyModel; the tree, the renderers and both editors are wired to that model
	 * here. Groups start expanded unless the model marks them collapsed.
	 */
	public void initialize() {
		nameTree = new EntryTreeRenderer(this);
		nameTree.setModel(propertyModel);
		nameTree.setRootVisible(false);
		nameTree.setShowsRootHandles(true);
		nameTree.setCellRenderer(new ColoredTreeCellRenderer(this));
		nameTree.expandPath(new TreePath(propertyModel.getRoot()));
		for (int group = propertyModel.getChildCount(propertyModel.getRoot()) - 1; group >= 0; group--) {
			if (!((ConfigTreeModel.GroupNode) propertyModel.getChild(propertyModel.getRoot(), group)).collapsed) {
				nameTree.expandRow(group);
			}
		}
		nameTree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				setGroupCollapsed(event.getPath(), false);
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				setGroupCollapsed(event.getPath(), true);
			}
		});

		setDefaultRenderer(ConfigTreeModel.class, nameTree);
		setDefaultEditor(ConfigTreeModel.class, new MouseForwardingCellEditor(this));

		valueRenderer = new GroupedTableCellRenderer(this);
		setDefaultRenderer(ParameterTableCellEditor.class, valueRenderer);
		valueEditor = new ParameterTableCellEditor(this);
		setDefaultEditor(ParameterTableCellEditor.class, valueEditor);

		tableModel = new PropertyTableModel(this, nameTree);
		setModel(tableModel);

		setShowGrid(false);
		setTableHeader(null);

		// One extra pixel of row height, shared with the tree so that their rows stay aligned.
		setRowHeight(getRowHeight() + 1);
		nameTree.setRowHeight(getRowHeight());
	}

	public void setStatusCallback(StatusCallback callback) {
		tableModel.setEditListener(callback);
	}

	public void setPropertyListener(PropertyListener listener) {
		valueEditor.setChangeListener(listener);
	}

	@Override
	public void updateUI() {
		// The renderers are not table children, so they do not receive look-and-feel changes
		// unless forwarded here; they are null before initialize.
		super.updateUI();
		if (nameTree != null) {
			nameTree.updateUI();
		}

		if (valueRenderer != null) {
			valueRenderer.updateUI();
		}
	}

	/**
	 * Re-targets the event to the tree, shifted into the first cell's coordinates, so that a click
	 * on a group's handle expands or collapses it.
	 */
	public void handleMouseEvent(MouseEvent evt) {
		Rectangle bounds = getCellRect(0, 0, true);
		MouseEvent forward = new MouseEvent(
				nameTree,
				evt.getID(),
				evt.getWhen(),
				evt.getModifiers(),
				(int)(evt.getX() - bounds.getX()),
				evt.getY(),
				evt.getClickCount(),
				evt.isPopupTrigger());

		nameTree.dispatchEvent(forward);
	}

	public Object getNodeAt(int row) {
		return propertyModel.getNodeAt(row);
	}

	public Object getPropertyValue(int row) {
		return propertyModel.getValueAt(row);
	}

	public void setPropertyValue(int row, Object value) {
		propertyModel.setValueAt(row, value);
	}

	/**
	 * Shows a value that was set outside the table, such as one copied from the other tab.
	 */
	public void updateValue(int row, Object value) {
		setPropertyValue(row, value);
		tableModel.fireTableRowsUpdated(row, row);
	}

	public void selectRow(int row) {
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	private void setGroupCollapsed(TreePath path, boolean collapsed) {
		int row = nameTree.getRowForPath(path);
		if (row > -1) {
			propertyModel.setCollapsed(row, collapsed);
		}
		tableModel.fireTableDataChanged();
	}
}
