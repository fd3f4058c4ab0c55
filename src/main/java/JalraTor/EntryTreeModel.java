/*
 * Swing TreeModel with three fixed levels: a root holding named groups, each holding key/value
 * entries, and only entries are leaves. Entries are added by group name, and a group is created on
 * first use. getNodeAt also numbers the nodes as a flat list of rows in which a collapsed group
 * hides its entries. getValue, setValue and setGroupCollapsed all address rows by that number.
 * Listeners are stored, though no method of this class notifies them.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class EntryTreeModel implements TreeModel
{
    private Root root;
    private EventListenerList listeners = new EventListenerList();

    public EntryTreeModel()
    {
        root = new Root();
    }

    public void addEntry(String groupName, String entryName, Object value, Object userData, boolean readOnly, boolean masked)
    {
        Group g = null;

        // There is no break, so if several groups match case-insensitively the last one wins.
        // addEntry itself never creates such duplicates: a call with "auth" after "Auth" reuses
        // the first group and keeps its original spelling.
        for (Group item : root.groups)
        {
            if (groupName.equalsIgnoreCase(item.name))
            {
                g = item;
            }
        }

        if (g == null)
        {
            g = new Group(groupName);
            root.groups.add(g);
        }

        g.entries.add(new Entry(entryName, value, userData, readOnly, masked));
    }

    @Override
    public Object getRoot()
    {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        if (parent instanceof Root)
        {
            Root root = (Root)parent;
            // index must be within the list, otherwise List.get throws; an unknown parent type
            // yields null.
            return root.groups.get(index);
        }
        else if (parent instanceof Group)
        {
            Group grp = (Group)parent;
            return grp.entries.get(index);
        }

        return null;
    }

    public void setChild(Object parent, int index, Object child)
    {
        if (parent instanceof Root)
        {
            Root root = (Root)parent;
            // The child is cast to Group or Entry, so a node of the wrong level throws
            // ClassCastException.
            root.groups.set(index, (Group)child);
        }
        else if (parent instanceof Group)
        {
            Group grp = (Group)parent;
            grp.entries.set(index, (Entry)child);
        }
    }

    @Override
    public int getChildCount(Object parent)
    {
        if (parent instanceof Root)
        {
            Root root = (Root)parent;
            return root.groups.size();
        }
        else if (parent instanceof Group)
        {
            Group grp = (Group)parent;
            return grp.entries.size();
        }

        return 0;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        if (node instanceof Entry)
        {
            return true;
        }

        return false;
    }

    @Override
    public void valueForPathChanged(TreePath treePath, Object o) {}

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        return 0;
    }

    @Override
    public void addTreeModelListener(TreeModelListener treeModelListener)
    {
        listeners.add(TreeModelListener.class, treeModelListener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener treeModelListener)
    {
        listeners.remove(TreeModelListener.class, treeModelListener);
    }

    public Object getValue(int index)
    {
        Object item = getNodeAt(index);

        if (item instanceof Entry)
        {
            Entry e = (Entry)item;

            Object val = e.value;

            // Encoded strings are shown decoded.
            if (val instanceof String && StringEscapes.isEncoded((String)val))
            {
                val = StringEscapes.decode((String)val);
            }

            // The mask uses the length of the stored value, not the decoded one, so the number of
            // asterisks follows e.value.toString(). A null value stays null.
            if (e.masked && e.value != null)
            {
                int len = e.value.toString().length();
                StringBuilder sb = new StringBuilder(len);

                while (len-- > 0)
                {
                    sb.append("*");
                }

                val = sb.toString();
            }

            return val;
        }

        // Group rows and indices past the last visible row give null.
        return null;
    }

    public void setValue(int index, Object value)
    {
        Object item = getNodeAt(index);

        // Strings that isEncoded accepts go through StringEscapes.encode before being stored. If
        // the row is a group or out of range, nothing is stored.
        if (value instanceof String && StringEscapes.isEncoded((String)value))
        {
            value = StringEscapes.encode((String)value);
        }

        if (item instanceof Entry)
        {
            Entry i = (Entry)item;
            i.value = value;
        }
    }

    public Object getNodeAt(int index)
    {
        // Starts at -1 so the first group is row 0. Example: take group A with two entries,
        // collapsed group B with three, then C. Row 0 is A, rows 1 and 2 are A's entries, row 3 is
        // B, row 4 is C and row 5 is null.
        int idx = -1;

        for (Group grp : root.groups)
        {
            idx++;

            if (idx == index)
            {
                return grp;
            }

            if (!grp.collapsed)
            {
                for (Entry i : grp.entries)
                {
                    idx++;

                    if (idx == index)
                    {
                        return i;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Changing collapsed shifts the row number of every later row, so indices taken before the
     * call must be looked up again.
     */
    public void setGroupCollapsed(int index, boolean value)
    {
        Object item = getNodeAt(index);

        if (item instanceof Group)
        {
            Group g = (Group)item;
            g.collapsed = value;
        }
    }

    protected Entry createEntry(String key, Object value, Object meta, boolean readOnly, boolean masked)
    {
        return new Entry(key, value, meta, readOnly, masked);
    }

    class Root
    {
        public List<Group> groups = new ArrayList<Group>();

        public Root() {}
    }

    public class Group
    {
        public final String name;
        public List<Entry> entries;
        /**
         * Starts false. While true, getNodeAt skips this group's entries, though getChild and
         * getChildCount still return them.
         */
        public boolean collapsed;

        public Group(String name)
        {
            this.name = name;
            this.entries = new ArrayList<Entry>();
            this.collapsed = false;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public class Entry
    {
        public final String key;
        public final Object meta;
        public final boolean readOnly;
        public final boolean masked;

        /**
         * The only mutable field of an entry; setValue writes it.
         */
        public Object value;

        public Entry(String key, Object value, Object meta, boolean readOnly, boolean masked)
        {
            this.key = key;
            this.value = value;
            this.meta = meta;
            this.readOnly = readOnly;
            this.masked = masked;
        }

        @Override
        public String toString()
        {
            return key;
        }
    }
}
