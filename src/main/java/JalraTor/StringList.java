package JalraTor;

import java.util.Vector;

/**
 * StringList is a utility class used to build dynamically-sized
 * string lists and arrays.
 */

public class StringList {
  /**
   * Backing store for this data.
   */
  private Vector items = new Vector();

  /**
   * Retrieve an item at a particular index, or an empty string if the index is out of range.
   *
   * @param idx the index to read
   * @return the item at index, or "" if idx < 0 || idx >= size, or if data is null at idx
   */
  public String getItem(int idx) {
    // Out-of-range indexes and null entries both read as "", so callers cannot tell them apart.
    if(idx > -1 && idx < items.size()) {
      Object obj = items.elementAt(idx);

      return obj == null ? "" : obj.toString();
    }

    return "";
  }

  public String get(int idx) {
    return getItem(idx);
  }

  /**
   * Add a new item at the end of the array.
   *
   * @param item the item to add
   * @return always 0
   */
  public int addInt(int item) {
    String val = item + "";

    items.addElement(val);
    return 0;
  }

  /**
   * Add a new item at the end of the array.
   *
   * @param item the item to add
   * @return always 0
   */
  public int add(String item) {
    items.addElement(item);
    return 0;
  }

  /**
   * Add the first prefixLen characters of an item at the end of the array.
   *
   * @param item the item to add
   * @return always 0
   */
  public int addPrefix(String item, int prefixLen) {
    // A prefix length longer than the item is clamped; a negative length still throws from
    // substring.
    if(prefixLen > item.length()) {
      prefixLen = item.length();
    }

    items.addElement(item.substring(0, prefixLen));
    return 0;
  }

  /**
   * Set the size of the array.
   *
   * @param size the new size of the array
   * @return always 0
   */
  public int setSize(int size) {
    // Growing the list pads it with nulls, which getItem reports as "".
    items.setSize(size);
    return 0;
  }

  public int resize(int size) {
    return setSize(size);
  }

  /**
   * Set an item at a particular array index, overwriting what was before.
   *
   * @param index the index of the array, which must already be within bounds
   * @param item the item to set at that index
   * @return always 0
   */
  public int setItem(int index, String item) {
    items.setElementAt(item, index);
    return 0;
  }

  public int set(int index, String item) {
    return setItem(index, item);
  }

  /**
   * Get the size of the array
   *
   * @return the size of the array
   */
  public int size() {
    return items.size();
  }

  public int count() {
    return size();
  }

  /**
   * Clear the array, removing all items
   */
  public void clear() {
    items.setSize(0);
  }

  /**
   * Get an item as an int
   *
   * @param idx the index of the array to process
   * @return the int value of the item at the given index, or 0 if it is missing or not a number
   */
  public int getInt(int idx) {
    int res = 0;

    try {
      // A missing or non-numeric item gives 0, the same result as a stored "0".
      res = Integer.parseInt(getItem(idx));
    } catch(Exception ex) {
      return 0;
    }

    return res;
  }

  /**
   * Get an item's length as an int
   *
   * @param idx the index of the array to process
   * @return the length of the item at the given index, or 0 if it is missing
   */
  public int getLength(int idx) {
    return getItem(idx).length();
  }

  public int lengthAt(int idx) {
    return getLength(idx);
  }

  /**
   * Get the index of a particular item
   *
   * @param item the item to look up
   * @return the index of the array that has the given item, or -1 if not found
   */
  public int indexOf(String item) {
    // Vector.indexOf compares with equals, so only an exact, case-sensitive match is found.
    return items.indexOf(item);
  }

  public int indexOfFrom(String item, int from) {
    return items.indexOf(item, from);
  }

  /**
   * Remove the item at the specified index
   *
   * @param idx the index where the item is located
   * @return always 0
   */
  public int removeAt(int idx) {
    if(idx > -1 && idx < items.size()) {
      items.removeElementAt(idx);
    }

    return 0;
  }

  /**
   * Return the contents of the StringList as String[]
   *
   * @return -- A string array of items in this list
   */
  public String[] toArray() {
    // toArray copies the references; null entries stay null here, although getItem would return
    // "".
    return (String[])items.toArray(new String[0]);
  }
  @Override
  public String toString(){
    StringBuilder str = new StringBuilder();
    str.append("[");
    if(items.size() > 0){
      str.append(getItem(0));
      for(int i=1;i< items.size();i++){
      	 str.append(",");
      	 str.append(getItem(i));
      }
    }
    str.append("]");
    return str.toString();
  } 
}
