/*
 * Shows properties as a two-column Swing table. The row count follows the rows visible in a JTree,
 * while cell values come from the property collection by row index. Group rows allow editing only
 * the name column, and entry rows only the value column. Each editability check also reports the
 * row's group flag and label to an optional listener.
 */
package JalraTor;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;

/**
 * Specifies a two columned table model of property names and values.
 *
 */
class PropertyTableModel extends AbstractTableModel
{
    private final static int NAME_COLUMN = 0;
    private final static int VALUE_COLUMN = 1;
    
    private PropertyCollection properties;
    private JTree rowSource;
	private StatusCallback editListener;
    
    
    public PropertyTableModel(PropertyCollection properties,
                              JTree rowSource)
    {
        // Assign parameters.
        this.properties = properties;
        this.rowSource = rowSource;
    }

    
    
	public void setEditListener(StatusCallback listener)
	{
		this.editListener = listener;
	}

	
    @Override
    public int getRowCount() 
    {
        // The size comes from the tree's visible rows, not from the collection, so expanding or
        // collapsing nodes changes the row count.
        return rowSource.getRowCount();
    }
    

    @Override
    public int getColumnCount() 
    {
        return 2;
    }
    

    @Override
    public String getColumnName(int col) 
    {
        if (col == NAME_COLUMN)
            return "Property Name";
        else
            return "Property Value";
    }

 
    @Override
    public Class getColumnClass(int c)
    {
        // JTable chooses default renderers and editors by these classes.
        if (c == NAME_COLUMN)
            return ConfigTreeModel.class;
        else
            return ParameterTableCellEditor.class;
    }
    

    @Override
    public boolean isCellEditable(int row, int col)
    {
        
		// If there is no node at this row, no cell in it is editable.
		Object node = properties.getNodeAt(row);
		
		if (node == null) 
			return false;
			
        boolean group = false;
        String label = "";
        
		if (node instanceof ConfigTreeModel.EntryNode)  {
			
			group = false;
			
			label = ((ConfigTreeModel.EntryNode)node).key;

		} else if (node instanceof ConfigTreeModel.GroupNode) {
			
			group = true;
			label = ((ConfigTreeModel.GroupNode)node).name;
		}

		// The listener fires on every editability query, not only when a cell is actually edited.
		if (editListener != null) 
			editListener.onStatus(group, label);
			
		// Example: a GroupNode row is editable at column 0 but not column 1. Any other node type
		// is treated as an entry with an empty label.
		return group ? col == NAME_COLUMN : col == VALUE_COLUMN;
    }
    

    @Override
    public Object getValueAt(int row, int col) 
    {
         // The name column always reads as null.
         return (col == VALUE_COLUMN) ?
                    properties.getPropertyValue(row) :
                    null;
    }

 
    @Override
    public void setValueAt(Object value, int row, int col)
    {
        // Writes to the name column are ignored.
        if (col == VALUE_COLUMN)
            properties.setPropertyValue(row, value);
    }
}
