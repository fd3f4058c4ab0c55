/*
 * Holds one node of a named tree: text attributes, a boolean flag parsed from text, integer fields
 * with constructor defaults, an ordered list of child nodes, a list of ColumnItem entries and a
 * replaceable extras vector. Children and items keep insertion order, and their indexed getters
 * return null rather than throwing when the index is out of range.
 */
package JalraTor;

import java.util.Vector;

class SchemaNode extends ElementBase {

    private String name = "";
    private String alias = "";
    private String title = "";   
    private boolean flag;
    private int level;
    private int offset;
    private int position;
    private int step;
    private String value = "";
    private Vector items = new Vector();
    private Vector children = new Vector();
    private Vector extras = new Vector();

    public SchemaNode() {
        offset = 0;
        position = -1;
        flag = false;
        level = 1;
        step = 1;
    }

    public String getValue() { return value;}
    public void setValue(String val) { value = val;}

    public String getName() { return name;}
    public void setName(String val) {name = val;}

    public String getAlias() {return alias;}
    public void setAlias(String val) {alias = val;}    

    public String getTitle() {return title;}
    public void setTitle(String val) {title = val;}    
    
    public boolean isFlag(){ return flag;}
    public void setFlag(String val) { 
        // Accepts 1/yes/true and 0/no/false after trimming and StringUtils3.normalize. Anything
        // else throws ProtocolException 202 and leaves the flag unchanged, and a null argument
        // fails on trim.
        String tmp = StringUtils3.normalize(val.trim(), true)  ;
        if (tmp.equals("1") || tmp.equals("yes") || tmp.equals("true") ) 
            flag = true; 
        else if (tmp.equals("0") || tmp.equals("no") || tmp.equals("false") )
            flag = false;
        else
            throw new ProtocolException(202, "Error parsing boolean value.");
        
    }
    
    public int getLevel() { return level;}
    public void setLevel(int val) {level = val;}    

    public int getOffset() { return offset;}
    public void setOffset(int val) {offset = val;}    
    
    public int getPosition() { return position;}
    public void setPosition(int val) {position = val;}    
    
    public int getStep() { return step;}
    public void setStep(int val) {step = val;}    

    public boolean hasChildren() { return children.size() > 0;}
    
    public int getChildCount() {return children.size();}
    public SchemaNode getChild(int n) {
        if (n < 0 || n >= children.size()) 
            return null;
        else 
            return (SchemaNode)children.get(n);
    }
    
    
    public void addChild(SchemaNode s) {
        children.add(s);
        // Adding a child clears the node's value; setValue can set it again afterwards.
        value = "";
    }    
    
   
    public void addItem(ColumnItem item) {
        items.add(item);
    }
    
    public int getItemCount() {return items.size();}
    public ColumnItem getItem(int i) {
        if (i >= 0 && i < items.size())
            return (ColumnItem)items.get(i);
        return null;
    }
   
    
    /**
     * The vector is stored by reference, so later changes the caller makes to it show up here.
     */
    public void setExtras(Vector v) { extras = v; }
    public Vector getExtras() {return extras;}

}
