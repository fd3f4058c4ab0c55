/*
 * Thin wrapper over an untyped Vector that boxes ints, longs and booleans before storing them;
 * indexes follow Vector rules, and resize pads with nulls or drops trailing items.
 */
package JalraTor;

import java.util.Vector;

class ObjectList {
	protected Vector items=new Vector();
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int size () {
		return items.size();
	}
	
	public void resize (int newSize){
		items.setSize(newSize);
	}
	
	public void clear (){
		items.clear();
	}
	
	public void addAll(ObjectList others){
		items.addAll(others.items);
	}
	
	public void addInt (int value) {
		Integer item=new Integer(value);
		items.add(item);
	}
	
	public void addLong (long value) {
		items.add(new Long(value));
	}
	
	public void addBoolean (boolean value) {
		items.add(new Boolean(value));
	}
	
	public void setBoolean (int index,boolean value) {
		items.setElementAt(new Boolean(value),index);
	}
	
	
	public void add(Object item){
		items.add(item);
	}
	
	public void setItem(int index,Object item){
		items.setElementAt(item,index);
	}
	
	/**
	 * Takes the item first and the index second, the reverse of setItem.
	 */
	public void insertItem(Object item,int index){
		items.insertElementAt(item,index);
	}
}
