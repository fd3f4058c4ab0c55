package JalraTor;

import cdata.sql.IExtraInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the metadata lists: an ordered list of items with a case-insensitive name index that
 * reindex() rebuilds from the names the subclass reports.
 */
public abstract class AbstractColumnList {
  protected List<Object> columns = new ArrayList<Object>();
  private Hashtable<String, Integer> nameIndex = new Hashtable<String, Integer>();

  protected AbstractColumnList(Object[] items) {
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        columns.add(items[i]);
      }
    }
    reindex();
  }

  protected AbstractColumnList(Object item) {
    columns.add(item);
    reindex();
  }

  public int size() {
    return columns.size();
  }

  public boolean isEmpty() {
    return columns.isEmpty();
  }

  public Object get(int index) {
    return columns.get(index);
  }

  public void add(Object item) {
    columns.add(item);
    indexName(item, columns.size() - 1);
  }

  public void set(int index, Object item) {
    columns.set(index, item);
    reindex();
  }

  public boolean remove(Object item) {
    boolean removed = columns.remove(item);
    reindex();
    return removed;
  }

  public boolean contains(Object item) {
    return columns.contains(item);
  }

  public void addAll(Object[] items) {
    for (int i = 0; i < items.length; i++) {
      add(items[i]);
    }
  }

  public List toList() {
    return new ArrayList(columns);
  }

  /**
   * Whether the items already stand in the order that sort() gives.
   */
  public boolean isSorted() {
    for (int i = 1; i < columns.size(); i++) {
      if (compare(columns.get(i - 1), columns.get(i)) > 0) {
        return false;
      }
    }
    return true;
  }

  public void sort() {
    Collections.sort(columns, this::compare);
    reindex();
  }

  /**
   * Rebuilds the name index; the first item of a name wins, as it does when items are added.
   */
  public void reindex() {
    nameIndex.clear();
    for (int i = 0; i < columns.size(); i++) {
      indexName(columns.get(i), i);
    }
  }

  private void indexName(Object item, int index) {
    String name = item == null ? null : getColumnName(item);
    if (name != null && !nameIndex.containsKey(name.toLowerCase())) {
      nameIndex.put(name.toLowerCase(), Integer.valueOf(index));
    }
  }

  public int indexOfName(String name) {
    Integer index = name == null ? null : nameIndex.get(name.toLowerCase());
    return index == null ? -1 : index.intValue();
  }

  public Object getAt(int index) throws ConnectorException {
    if (index < 0 || index >= columns.size()) {
      throwInvalidIndex(index);
    }
    return columns.get(index);
  }

  public Object getByName(String name) throws ConnectorException {
    int index = indexOfName(name);
    if (index < 0) {
      throwInvalidName(name);
    }
    return columns.get(index);
  }

  /**
   * Null names sort before any other; otherwise the order ignores case.
   */
  protected int compareStrings(String s1, String s2) {
    if (s1 == null) {
      return s2 == null ? 0 : -1;
    }
    return s2 == null ? 1 : s1.compareToIgnoreCase(s2);
  }

  /**
   * Keeps an item whose part named by key equals other, ignoring case; keyType is for subclasses.
   */
  protected boolean matchesFilter(Object item, int keyType, String key, String other) {
    String value = getNamedPart(item, key);
    return value == null ? other == null : value.equalsIgnoreCase(other);
  }

  /**
   * The part of an item named by part; a list whose items carry no other parts gives the item's
   * name.
   */
  protected String getNamedPart(Object item, String part) {
    return getColumnName(item);
  }

  protected abstract String getColumnName(Object item);

  public abstract int compare(Object item1, Object item2);

  protected void throwInvalidIndex(int index) throws ConnectorException {
    throw new ConnectorException("ConnectorException", ErrorFactory4.format(
        "Invalid index [{0}].", Integer.valueOf(index)));
  }

  protected void throwInvalidName(String name) throws ConnectorException {
    throw new ConnectorException("ConnectorException", ErrorFactory4.format(
        "Invalid name '{0}'.", name));
  }

  public String getExtraInfo(int index, String infoName) throws ConnectorException {
    return ((IExtraInfo) getAt(index)).getExtraInfo(infoName);
  }

  public String getExtraInfo(String name, String infoName) throws ConnectorException {
    return ((IExtraInfo) getByName(name)).getExtraInfo(infoName);
  }

  /**
   * Every extra-info name of the item; infoName does not narrow the list.
   */
  public String[] listExtraInfoNames(int index, String infoName) throws ConnectorException {
    return ((IExtraInfo) getAt(index)).listExtraInfoNames();
  }

  public String[] listExtraInfoNames(String name) throws ConnectorException {
    return ((IExtraInfo) getByName(name)).listExtraInfoNames();
  }
}
