/*
 * Colors each row by looking up the node at that row: group nodes get a fixed grey in both
 * selection states, and other rows use the tree's colors plus the table selection colors.
 */
package JalraTor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

class ColoredTreeCellRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Rows are matched through this model by row index, not through the treeNode argument.
	 */
	public PropertyCollection treeModel = null;

	ColoredTreeCellRenderer(PropertyCollection treeModel)
	{
		this.treeModel = treeModel;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree jTree, Object treeNode, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// Group rows get a fixed light grey background
		if (treeModel.getNodeAt(row) instanceof ConfigTreeModel.GroupNode)
		{
			setTextSelectionColor(jTree.getForeground());
			setTextNonSelectionColor(jTree.getForeground());
			setBackgroundSelectionColor(new Color(0xf5, 0xf5, 0xf5));
			setBackgroundNonSelectionColor(new Color(0xf5, 0xf5, 0xf5));
		}
		else
		{
			setTextNonSelectionColor(jTree.getForeground());
			setBackgroundNonSelectionColor(jTree.getBackground());
			setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
			setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
		}

		// The colors are set before super runs, because super builds the label from them; every
		// call sets all four because one renderer is reused for every row.
		return super.getTreeCellRendererComponent(jTree, treeNode, selected, expanded, leaf, row, hasFocus);
	}
}
