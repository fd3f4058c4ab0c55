/*
 * Holds a tag name plus attribute names and values in two parallel vectors. parse fills them from
 * text like 'img src="a.png"', and toString prints them back as '[img src="a.png"]'. The
 * index-based getters, setters and truncate address both vectors by the same position.
 */
package JalraTor;

import java.util.Vector;

class ElementTag
{
    private String name;
    /**
     * names and values share indices: entry i of each forms one attribute.
     */
    private Vector names;
    private Vector values;
    
    public ElementTag() {
        this.name = "";
        this.names = new Vector();
        this.values = new Vector();
    }
    
    // Parses 'tag attr="value" ...'; a lone "-" is accepted as-is.
    public boolean parse(final String s) {
        if ("-".equals(s)) {
            return true;
        }
        // Tokens are split on single spaces, so a quoted value that contains a space breaks into
        // pieces and fails the '=' check; 'a x="1" y="2"' gives name a and two attributes.
        final String[] split = s.split(" ");
        this.name = split[0];
        for (int i = 1; i < split.length; ++i) {
            final int index = split[i].indexOf("=");
            // The '=' needs text on both sides, so a token like 'x=' or '=1' makes parse return
            // false.
            if (index <= 0 || index >= split[i].length() - 1) {
                return false;
            }
            final String substring = split[i].substring(0, index);
            final String substring2 = split[i].substring(index + 1);
            final int length = substring2.length();
            // The value must be quoted and non-empty: 'x=""' leaves a length of 2 and is rejected.
            if (length <= 2 || substring2.charAt(0) != '\"' || substring2.charAt(length - 1) != '\"') {
                return false;
            }
            // Attributes are appended, so those from an earlier parse, or earlier tokens of a
            // failed one, stay in the vectors.
            this.names.add(substring);
            this.values.add(substring2.substring(1, length - 1));
        }
        return true;
    }
    
    @Override
    public String toString() {
        String s = "[" + this.name;
        for (int i = 0; i < this.names.size(); ++i) {
            s = s + " " + this.names.get(i) + "=\"" + this.values.get(i) + "\"";
        }
        return s + "]";
    }
    
    public String getName(final int index) {
        return (String)this.names.get(index);
    }
    
    public void setName(final String s, final int index) {
        this.names.setElementAt(s, index);
    }
    
    public String getValue(final int index) {
        return (String)this.values.get(index);
    }
    
    public void setValue(final String s, final int index) {
        this.values.setElementAt(s, index);
    }
    
    public String getTagName() {
        return this.name;
    }
    
    public void setTagName(final String name) {
        this.name = name;
    }
    
    public int getAttributeCount() {
        return this.names.size();
    }
    
    public void truncate(final int newSize) {
        // Vector.setSize drops entries beyond newSize, or pads both vectors with nulls when
        // newSize is larger.
        this.names.setSize(newSize);
        this.values.setSize(newSize);
    }
}
