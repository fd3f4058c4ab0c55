/*
 * Holds configuration entries grouped under named groups and shows them two ways: as a Swing
 * TreeModel (root, then groups, then entries) and as a flat list of rows for a table-like view.
 * The rows number each group and then, unless it is collapsed, its entries. getNodeAt,
 * indexOfName, getValueAt, setValueAt and setCollapsed all walk this same numbering, so a row
 * index is only valid for the current collapse state. Values pass through StringEscapes on the way
 * out and on the way in, and a masked entry reads back as one star per character.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ConfigTreeModel implements TreeModel
{

  public class GroupNode
  {
    public final String name;
    public List<EntryNode> entries;
    /**
     * When true, the flat row numbering skips this group's entries; the TreeModel methods do not
     * look at it.
     */
    public boolean collapsed;
    public GroupNode(String name)
    {
      this.name = name;
      this.entries = new ArrayList<EntryNode>();
      this.collapsed = false;
    }

    public String toString()
    {
      return name;
    }
  }

  public static class EntryNode
  {
    public static final String[] BOOL_TEXT = new String[]{"true", "false"};

    public final String label;
    public final String key;
    public final String dataType;
    /**
     * The only mutable field of an entry; setValueAt replaces it.
     */
    public Object value;
    public final Object defaultValue;
    public final boolean readOnly;
    public final boolean masked;
    public EntryNode(String label, String key, String dataType, Object value, Object defaultValue, boolean readOnly, boolean masked)
    {
      this.label = label;
      this.key = key;
      this.dataType = dataType;
      this.value = value;
      this.defaultValue = defaultValue;
      this.readOnly = readOnly;
      this.masked = masked;
    }

    public boolean isBoolean()
    {
      // Compares the data type against two spellings, "Boolean" and "bool".
      return StringUtils3.equalsIgnoreCase("Boolean", dataType) || StringUtils3.equalsIgnoreCase("bool", dataType);
    }
    public String toString()
    {
      return label;
    }
  }

  class RootNode
  {
    public List<GroupNode> groups;

    public RootNode()
    {
      this.groups = new ArrayList<GroupNode>();
    }
  }

  private RootNode root;
  private EventListenerList listeners;

  public ConfigTreeModel()
  {
    this.listeners = new EventListenerList();
    this.root = new RootNode();
  }

  /**
   * Group names are matched ignoring case. When none matches, a new group is appended, so groups
   * keep the order in which they were first used. The loop has no break, so if two groups matched,
   * the last one would win.
   */
  public void addEntry(String groupName, String label, String key, String dataType, Object value, Object defaultValue, boolean readOnly, boolean masked)
  {
    GroupNode group = null;
    for (GroupNode g : root.groups)
    {
      if (groupName.equalsIgnoreCase(g.name))
      {
        group = g;
      }
    }

    if (group == null)
    {
      group = new GroupNode(groupName);
      root.groups.add(group);
    }

    group.entries.add(new EntryNode(label, key, dataType, value, defaultValue, readOnly, masked));
  }

  public Object getRoot()
  {
    return root;
  }

  public Object getChild(Object parent, int index)
  {
    // The index is not range-checked; an out-of-range index throws from the list's get.
    if (parent instanceof RootNode)
    {
      return ((RootNode)parent).groups.get(index);
    }
    else if (parent instanceof GroupNode)
    {
      return ((GroupNode)parent).entries.get(index);
    }
    else
    {
      return null;
    }
  }

  /**
   * newValue is cast to the child type, so a value of the wrong type throws ClassCastException.
   */
  public void setChild(Object parent, int index, Object newValue)
  {
    if (parent instanceof RootNode)
    {
      ((RootNode)parent).groups.set(index, (GroupNode)newValue);
    }
    else if (parent instanceof GroupNode)
    {
      ((GroupNode)parent).entries.set(index, (EntryNode)newValue);
    }
  }

  public int getChildCount(Object parent)
  {
    if (parent instanceof RootNode)
    {
      return ((RootNode)parent).groups.size();
    }
    else if (parent instanceof GroupNode)
    {
      return ((GroupNode)parent).entries.size();
    }
    else
    {
      return 0;
    }
  }

  public boolean isLeaf(Object node)
  {
    if (node instanceof EntryNode)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public void valueForPathChanged(TreePath path, Object newValue)
  {
  }

  public int getIndexOfChild(Object parent, Object child)
  {
    return 0;
  }

  public void addTreeModelListener(TreeModelListener l)
  {
    listeners.add(TreeModelListener.class, l);
  }

  public void removeTreeModelListener(TreeModelListener l)
  {
    listeners.remove(TreeModelListener.class, l);
  }

  /**
   * Walks the same numbering as getNodeAt and compares both group names and entry keys; returns
   * the last matching row, or -1 if none matches. E.g. group A with entries x and y, then a
   * collapsed group B, gives A=0, x=1, y=2, B=3, so the key y yields 2.
   */
  public int indexOfName(String name)
  {
    int i = -1;
    int match = -1;
    for (GroupNode group : root.groups)
    {
      i++;
      if (StringUtils3.isSameName(group.name, name))
      {
        match = i;
      }

      if (!group.collapsed)
      {
        for (EntryNode entry : group.entries)
        {
          i++;
          if (StringUtils3.isSameName(entry.key, name))
          {
            match = i;
          }
        }
      }
    }

    return match;
  }

  public Object getValueAt(int row)
  {
    Object val = getNodeAt(row);
    if (val instanceof EntryNode)
    {
      EntryNode entry = (EntryNode)val;
      // unescape strings going out
      Object unescaped = entry.value;
      if (unescaped instanceof String)
      {
        if (StringEscapes.isEncoded((String)unescaped))
        {
          unescaped = StringEscapes.decode((String)unescaped);
        }
      }

      // Masking counts the characters of the stored value, not the decoded one, and replaces the
      // decoded result entirely: a stored "abcd" comes back as "****".
      if (entry.masked && entry.value != null)
      {
        int size = entry.value.toString().length();
        StringBuilder stars = new StringBuilder(size);
        while (size-- > 0)
        {
          stars.append("*");
        }
        unescaped = stars.toString();
      }
      return unescaped;
    }
    else
    {
      return null;
    }
  }

  public void setValueAt(int row, Object newValue)
  {
    Object val = getNodeAt(row);

    // escape strings before putting them in
    Object escaped = newValue;
    if (escaped instanceof String)
    {
      if (StringEscapes.isEncoded((String)escaped))
      {
        escaped = StringEscapes.encode((String)escaped);
      }
    }
      
    // Rows that are groups or lie past the end are ignored, so the new value is dropped.
    if (val instanceof EntryNode)
    {
      ((EntryNode)val).value = escaped;
    }
  }

  /**
   * i starts at -1 and grows by one for each group row and for each entry row of an expanded
   * group. A negative row or one past the last row returns null.
   */
  public Object getNodeAt(int row)
  {
    int i = -1;
    for (GroupNode group : root.groups)
    {
      i++;
      if (i == row)
      {
        return group;
      }

      if (!group.collapsed)
      {
        for (EntryNode entry : group.entries)
        {
          i++;
          if (i == row)
          {
            return entry;
          }
        }
      }
    }
    return null;
  }

  /**
   * Only group rows are affected; entry rows and out-of-range rows are ignored. Changing the state
   * shifts the numbers of every row after the group.
   */
  public void setCollapsed(int row, boolean collapsed)
  {
    Object val = getNodeAt(row);

    if (val instanceof GroupNode)
    {
      ((GroupNode)val).collapsed = collapsed;
    }
  }

  protected EntryNode createEntry(String label, String key, String dataType, Object value, Object defaultValue, boolean readOnly, boolean masked)
  {
    return new EntryNode(label, key, dataType, value, defaultValue, readOnly, masked);
  }
}
