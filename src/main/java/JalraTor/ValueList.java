package JalraTor;

import java.util.Iterator;

/**
 * An ordered list of values, such as the values of a row or the arguments of a function, with a
 * stored length and a current position that may differ from the number of items it holds.
 */
public interface ValueList extends Iterable<Value> {

	int size();

	Value get(int index);

	Value getItem(int index);

	@Override
	Iterator<Value> iterator();

	/**
	 * Adds the value at the end; a value that is itself a list adds its items instead.
	 */
	void addItem(Value value);

	/**
	 * Adds the value at the start of the list.
	 */
	void insertItem(Value value);

	/**
	 * Adds every item of the other list at the end.
	 */
	void appendAll(ValueList values);

	int getLength();

	int getPosition();

	void setPosition(int position);

	int getCapacity();

	ValueList copy() throws Exception;
}
