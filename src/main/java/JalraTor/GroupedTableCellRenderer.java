package JalraTor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Specialized table cell renderer which can render group node headers
 * differently than data nodes.
 */
class GroupedTableCellRenderer extends DefaultTableCellRenderer {
    private PropertyCollection model;

    public GroupedTableCellRenderer(PropertyCollection model) {
        this.model = model;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // if it's a group node, render differently
        if(model.getNodeAt(row) instanceof ConfigTreeModel.GroupNode) {
            setBackground(new Color(0xf5, 0xf5, 0xf5));
            isSelected = false;
        } else {
            setBackground(table.getBackground());
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
