/*
 * Holds ordered name/value string pairs in two parallel Vectors, together with a role string. add
 * appends to both lists, and the index getters return an empty string when out of range while the
 * setters ignore such indices. size counts names only, and setFirstName and setFirstValue reset
 * just one of the two lists, so the lists can differ in length.
 */
package JalraTor;

import java.util.Vector;

public class StringPairList extends ElementBase
{
    private Vector names = new Vector();
    private Vector values = new Vector();
    
    private String role = "";

    public StringPairList()
    {
    }
    
    /**
     * The role becomes a fixed namespace prefix followed by initiator when to is true, or
     * responder otherwise.
     */
    public StringPairList(boolean to)
    {
        this.role = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
        this.role += ((to) ? "initiator" : "responder");
    }
    
    public StringPairList(String key, String value)
    {
        this(key, value, "");
    }
    
    /**
     * Starts with one name (key) and one value (name), and stores the middle argument as the role.
     */
    public StringPairList(String key, String value, String name)
    {
        this.names.clear();
        this.names.add(key);
        this.role = value;
        this.values.clear();
        this.values.add(name);
    }
    
    public String getFirstName()
    {
        if (this.names.size() > 0)
        {
            return (String) this.names.get(0);
        }
        
        return "";
    }
    
    public void setFirstName(String name)
    {
        this.names.clear();
        this.names.add(name);
    }
    
    public void add(String key, String name)
    {
        this.names.add(key);
        this.values.add(name);
    }
    
    public String getFirstValue()
    {
        if (this.values.size() > 0)
        {
            return (String) this.values.get(0);
        }
        
        return "";
    }
    
    public void setFirstValue(String value)
    {
        this.values.clear();
        this.values.add(value);
    }

    /**
     * Vector.setSize pads both lists with null or truncates them. A padded slot passes the range
     * check, so it reads back as null rather than the empty string.
     */
    public void setSize(int size)
    {
        this.names.setSize(size);
        this.values.setSize(size);
    }
    
    public String getName(int index)
    {
        if (index >= 0 && index < this.names.size())
        {
            return (String) this.names.get(index);
        }
        
        return "";
    }
    
    /**
     * This only replaces existing slots; call add or setSize first to grow the list.
     */
    public void setName(int index, String name)
    {
        if (index >= 0 && index < this.names.size())
        {
            this.names.setElementAt(name, index);
        }
    }
    
    public String getValue(int index)
    {
        if (index >= 0 && index < this.values.size())
        {
            return (String) this.values.get(index);
        }
        
        return "";
    }
    
    public void setValue(int index, String value)
    {
        if (index >= 0 && index < this.values.size())
        {
            this.values.setElementAt(value, index);
        }
    }
    
    
    /**
     * Gets the role.
     * 
     * @return The role value
     */
    public String getRole()
    {
        return this.role;
    }
    
    /**
     * Sets the role.
     * 
     * @param value
     *            The new role value
     */
    public void setRole(String value)
    {
        this.role = value;
    }

    public int size()
    {
        return this.names.size();
    }
    
    public void clear()
    {
        this.names.clear();
        this.values.clear();
        this.role = "";
    }
}
