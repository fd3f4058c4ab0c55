package JalraTor;

import java.util.ArrayList;

public class ItemList3 {
	private ArrayList<ColumnRef> items = new ArrayList<ColumnRef>();
	
	/**
	 * Stores a copy placed at the given position and depth. The where node is redirected to the
	 * copy, so the list and the condition refer to the same object.
	 */
	public void addItem(int position, int depth, ColumnRef item) throws Exception {
	  Assertions.assertTrue(item != null);
	  ExprNode where = item.getParentNode();

	  // make a copy
	  ColumnRef copy = item.withIndex(position, this);
	
	  copy.setDepth(depth);
	  
	  // point the where node at the copy
	  if(where != null) {
		  where.replaceChild(item, copy);
	  }
	  
	  // add copy to list
	  items.add(copy);
	}

	/**
	 * Counts items that are not excluded. At least two must remain for this to return true.
	 */
	public boolean hasMultipleActive() {
		// see if there are two or more
		int actives = 0;
		
		for(ColumnRef joinItem: items) {
			if(!joinItem.isExcluded()) {
				// not excluded
				actives++;				
			}
		}
		return actives > 1;
	}

	public ArrayList<ColumnRef> getItems() {
		return items;
	}
}
