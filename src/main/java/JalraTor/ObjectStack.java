package JalraTor;

import java.util.Vector;

/**
 * Vector-backed stack whose top is the last element.
 */
public class ObjectStack<T>
{

	/**
	 * The code that is set as the code in the {@link ExceptionText}
	 * that is thrown when the stack is empty.
	 */
	public static final int EMPTY_STACK_CODE = 3501;

	private Vector<T> items = new Vector<T>();

	/**
	 * Pushes an item onto the top of this stack.
	 * 
	 * @param o
	 *            The object to add to the stack.
	 */
	public void push(T o)
	{
		this.items.add(o);
	}

	/**
	 * Removes the object at the top of this stack and returns that object as the
	 * value of this function.
	 * 
	 * @return The object at the top of the stack.
	 */
	public T pop()
	{
		if (isEmpty())
		{
			// Empty pops fail with ExceptionText and EMPTY_STACK_CODE instead of returning null.
			throw new ExceptionText(EMPTY_STACK_CODE,
					"Stack is empty.");
		}

		T o = this.items.get(size() - 1);
		this.items.removeElementAt(size() - 1);
		return o;
	}

	/**
	 * Peeks at the object at the top of this stack without removing it from the
	 * stack.
	 * 
	 * @return The object at the top of the stack.
	 */
	public T peek()
	{
		if (isEmpty())
		{
			throw new ExceptionText(EMPTY_STACK_CODE,
					"Stack is empty.");
		}
		return this.items.get(size() - 1);
	}

	/**
	 * Returns the number of items in this stack by calling the size method on
	 * the underlying Vector.
	 * 
	 * @return The number of elements in the stack
	 */
	public int size()
	{
		return this.items.size();
	}

	/**
	 * Tests if this stack is empty.
	 * 
	 * @return Returns <code>true</code> if this stack is empty; otherwise
	 *         <code>false</code>.
	 */
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Empties the stack of all items.
	 */
	public void clear()
	{
		this.items.clear();
	}

	/**
	 * Drops the oldest items, from the bottom, until at most <code>size</code> are left.
	 */
	public void trimTo(int size)
	{
		if (size >= 0 && size < this.items.size())
		{
			this.items.subList(0, this.items.size() - size).clear();
		}
	}

	/**
	 * Returns the object located <code>elementsFromTop</code> items below the
	 * top of the stack; <code>0</code> is the top item.
	 * 
	 * @return The object located at position from top.
	 */
	public T peekAt(int elementsFromTop)
	{
		// No bounds check here; an index out of range surfaces as the Vector's own exception.
		return this.items.get(size() - elementsFromTop - 1);
	}
}
