/*
 * Parse element holding an ordered Vector of items, with a type and a maximum occurrence count
 * that both default to 1.
 */
package JalraTor;

import java.util.Vector;

class EntryList extends ParseElement
{
    private int type;
    private Vector items = new Vector();
    private int maxOccurs = 1;
    
    public EntryList() {
        this.type = 1;
        super.setKind(1);
    }
    
    public int getType() {
        return this.type;
    }
    
    public void setType(final int type) {
        this.type = type;
    }
    
    public Vector getItems() {
        return this.items;
    }
    
    public int getMaxOccurs() {
        return this.maxOccurs;
    }
    
    public void setMaxOccurs(final int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }
    
    /**
     * Acts only when there are at least two items and the first is a ParseCursor: that cursor is
     * marked escaped, and its name is copied when this list's name is empty.
     */
    public void adoptFirstItemName() {
        if (this.items.size() > 1) {
            final Object value = this.items.get(0);
            if (value instanceof ParseCursor) {
                ((ParseCursor)value).setEscaped(true);
                if (this.getName().length() == 0) {
                    this.setName(((ParseCursor)value).getName());
                }
            }
        }
    }
}
