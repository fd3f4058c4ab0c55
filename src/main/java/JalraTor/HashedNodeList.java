package JalraTor;

import java.util.ArrayList;
import java.util.Iterator;

// ValueList backed by an ArrayList.
public class HashedNodeList extends ArrayList<Value> implements ValueList {
	private int size;
	private int mode = 0;

    /**
     * 4294967291 is the largest prime below 2^32. Any product of two values below it fits in a
     * long.
     */
    static private long modulus = 4294967291L;

    public HashedNodeList(int length) {

		size = length;
		mode = length;

	}

	/**
	 * Returns the stored length.
	 * @return the length
	 */
	@Override
	public int getLength(){
		return size;
	}

	/**
	 * Returns the current position.
	 * @return the position
	 */
	@Override
	public int getPosition(){
		return mode;
	}

	/**
	 * Sets the current position.
	 * @param position the new position
	 */
	@Override
	public void setPosition(int position){
		mode = position;
	}

	/**
	 * Nested lists in the source are flattened. Length and position are copied from the source
	 * list, not counted again.
	 */
	protected HashedNodeList(ValueList value) throws Exception{
		for ( Iterator it = value.iterator(); it.hasNext(); ) {
			Value kv = (Value) it.next();
			addItem(kv);
		}
		this.size = value.getLength();
		this.mode = value.getPosition();
	}

	protected HashedNodeList copyList() throws Exception {
		return new HashedNodeList(this);
	}

	/**
	 * returns a shallow copy of the list
	 * @return the copy.
	 */
	@Override
	public ValueList copy() throws Exception {
		return copyList();
	}

	/**
	 * adds an entry to the end of the list, flattening nested lists.
	 * @param node the node to add
	 */
	@Override
	public void addItem(Value node)
	{
		// Only one level is flattened here, and the list itself is not added.
		if (node instanceof ValueList) {
			for ( Iterator it = ((ValueList)node).iterator(); it.hasNext(); ) {
				Value kv = (Value) it.next();
				add(kv);
			}
		}
		else {
			add(node);
		}
	}

	/**
	 * adds an entry to the start of the list.
	 * @param node the node to add
	 */
	@Override
	public void insertItem(Value node)
	{
		add(0, node);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

    /**
     * Squares the number modulo the modulus; numbers at or above the modulus are returned unchanged.
     * @param num the base number
     * @return the result.
     */
    private long squareMod(long num) {
        if (num >= modulus) {
            return num;
        }

        // Example: num 3 gives 9. An input above half the modulus is folded to the modulus minus
        // the result.
        long result = (num * num) % modulus;

        if (num > (modulus / 2))
        {
            result = modulus - result;
        }

        return result;
    }

    /**
	 * Appends the items to the collection and updates the stored length.
	 *
	 * @param value
	 */
	@Override
	public void appendAll(ValueList value)
	{
		for ( Iterator it = value.iterator(); it.hasNext(); ) {
			Value kv = (Value) it.next();
			addItem(kv);
		}
        // The stored length grows by the stored length of the appended list.
        this.size += value.getLength();
	}

	/**
	 * returns the hash code of this list as a key.
	 * @return the key.
	 */
	public Object identityKey(){
		return hashCode();
	}

	/**
	 * Returns the identity hash code of this list.
	 * @return the identity hash code.
	 */
	@Override
    public int getCapacity(){
   		// This reports the identity hash, not a capacity, so it differs for every instance.
   		return System.identityHashCode(this);
    }

	/**
	 * gets a member of the list
	 *
	 * @param index the index.
	 * @return the value at this index.
	 */
	@Override
	public Value getItem(int index)
	{
		return super.get(index);
	}
}
