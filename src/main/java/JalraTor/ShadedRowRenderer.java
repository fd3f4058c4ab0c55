/*
 * A table cell renderer that paints rows whose data is an EntryTreeModel.Group light grey and
 * never draws them as selected. All other rows take the table's background.
 */
package JalraTor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ShadedRowRenderer extends DefaultTableCellRenderer 
{
    private CustomTable model;
    
    public ShadedRowRenderer(CustomTable model)
    {
    	this.model = model;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
    {
    	if (model.getRowData(row) instanceof EntryTreeModel.Group)
    	{
    		setBackground(new Color(245, 245, 245));
    		isSelected = false;
    	}
    	else
    	{
    		// The background is reset on every call because the same renderer instance paints many
    		// cells in turn.
    		setBackground(table.getBackground());
    	}

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
