/*
 * Renders metadata tree nodes with an icon chosen by the type of the node's user object: catalog,
 * schema, table or view. The default renderer sets text and icon first, then the matching icon
 * replaces it; icons are loaded on first use and cached in this renderer's fields.
 */
package JalraTor;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class MetaDataTreeCellRenderer extends DefaultTreeCellRenderer 
{
	private static final String TABLE_TYPE = "TABLE";
	private static final String VIEW_TYPE = "VIEW";

	private ImageIcon catalogIcon;
	private ImageIcon schemaIcon;
	private ImageIcon tableIcon;
	private ImageIcon viewIcon;

	public MetaDataTreeCellRenderer() 
	{
		super();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof DefaultMutableTreeNode)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof LiteralText) 
			{
				// A failed load leaves the field null, so loading is retried on the next render
				// and setIcon receives null meanwhile.
				if (this.catalogIcon == null) 
					this.catalogIcon = this.loadIcon("/resources/catalog.png"); 
				
				this.setIcon(this.catalogIcon);
			}
			else if (node.getUserObject() instanceof SchemaNode3) 
			{
				if (this.schemaIcon == null) 
					this.schemaIcon = this.loadIcon("/resources/schema.png");
				
				this.setIcon(this.schemaIcon);
			}
			else if (node.getUserObject() instanceof TableDescriptor)
			{
				if (this.tableIcon == null) this.tableIcon = this.loadIcon("/resources/table.png");
				if (this.viewIcon == null) this.viewIcon = this.loadIcon("/resources/view.png");
				// Only a title equal to TABLE, ignoring case, gets the table icon; any other
				// title, including VIEW, gets the view icon.
				if (((TableDescriptor) node.getUserObject()).getTitle().equalsIgnoreCase(TABLE_TYPE))
					this.setIcon(this.tableIcon);
				else
					this.setIcon(this.viewIcon);
			} 
			else if (node.getUserObject() instanceof SchemaRef) 
			{
				if (this.viewIcon == null) this.viewIcon = this.loadIcon("/resources/view.png");
				this.setIcon(this.viewIcon);
			}
		}

		return this;
	}

	private ImageIcon loadIcon(String path) 
	{
		// Every exception and error is swallowed, so a missing resource yields null rather than
		// failing the paint.
		ImageIcon r = null;
		try 
		{    
			r = new ImageIcon(StringUtils3.resourceUrl(path));
		}
		catch (Exception e) {}
		catch (Throwable tr) {}
		return r;
	}
}
