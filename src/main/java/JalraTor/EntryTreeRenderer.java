package JalraTor;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree as the name column's renderer of a table (a CustomTable's groups and entries, a
 * PropertyCollection's properties): it is sized to the whole table and painted shifted up to the row
 * being rendered, so each cell shows that row of the tree.
 */
class EntryTreeRenderer extends JTree implements TableCellRenderer {
	private JTable table;
	private int visibleRow;

	public EntryTreeRenderer(JTable table) {
		this.table = table;
	}

	/**
	 * Call after setModel; groups start expanded unless the model marks them collapsed.
	 */
	public void configure() {
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new ColoredTreeCellRenderer2((CustomTable) table));
		TreeModel model = getModel();
		expandPath(new TreePath(model.getRoot()));
		for (int group = model.getChildCount(model.getRoot()) - 1; group >= 0; group--) {
			if (!((EntryTreeModel.Group) model.getChild(model.getRoot(), group)).collapsed) {
				expandRow(group);
			}
		}
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, 0, w, table.getHeight());
	}

	@Override
	public void paint(Graphics g) {
		g.translate(0, -visibleRow * getRowHeight());
		super.paint(g);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			setSelectionRow(row);
		} else if (isRowSelected(row)) {
			clearSelection();
		}
		visibleRow = row;
		return this;
	}
}
