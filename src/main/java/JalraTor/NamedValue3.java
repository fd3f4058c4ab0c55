/*
 * Element carrying a name, empty by default; setName stores an empty string for null, and cloning
 * is left to the superclass.
 */
package JalraTor;

public class NamedValue3 extends ElementBase {
    private String name = "";


    public NamedValue3() {
    }

    public NamedValue3(String name) {
        this.name = name;
    }

    /** Accessor for name. */
    public String getName() {
        return name;
    }

    /** Mutator for name. */
    public void setName(String name) {
        this.name = name != null ? name : "";
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
  	  return super.clone();
    }
}
