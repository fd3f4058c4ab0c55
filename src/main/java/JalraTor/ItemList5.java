/*
 * Holds NamedColumnList items in insertion order; closeAndClear calls clear on each item before
 * emptying the list.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

public class ItemList5 {
	private List<NamedColumnList> items = new ArrayList();
	public void add(NamedColumnList item){
		items.add(item);
	}
	
	public NamedColumnList get(int index){
		return items.get(index);
	}
	
	public void closeAndClear(){
		
		for(NamedColumnList item : items){
			item.clear();
		}
		
		items.clear();
	}
	
	public int size(){
		return items.size();
	}
}
