/*
 * Renders JTree cells with colors chosen from the row data of the given CustomTable. Rows holding
 * an EntryTreeModel.Group get a light gray background; other rows get the tree's usual colors.
 */
package JalraTor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

class ColoredTreeCellRenderer2 extends DefaultTreeCellRenderer {
    public CustomTable model;

    ColoredTreeCellRenderer2(CustomTable model) {
        this.model = model;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The colors are set again on every call because the renderer is reused for all rows.
        // Group rows use the same gray and the tree foreground whether selected or not, so
        // selection shows no highlight on them. Other rows take the table selection colors from
        // UIManager.
        if (this.model.getRowData(row) instanceof EntryTreeModel.Group) {
            this.setTextSelectionColor(tree.getForeground());
            this.setTextNonSelectionColor(tree.getForeground());
            this.setBackgroundSelectionColor(new Color(245, 245, 245));
            this.setBackgroundNonSelectionColor(new Color(245, 245, 245));
        } else {
            this.setTextNonSelectionColor(tree.getForeground());
            this.setBackgroundNonSelectionColor(tree.getBackground());
            this.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
            this.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
        }

        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
