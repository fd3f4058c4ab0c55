package JalraTor;

/**
 * A named flag with an enabled state.
 */
public class NameFlag {

    /**
     * Defaults to an empty name, not null.
     */
    private String name = "";
    private boolean enabled = false;

    /**
     * Creates an unnamed, disabled flag.
     */
    public NameFlag() {
    }

    /**
     * Creates the flag with a given name and the status value.
     */
    public NameFlag(String newName, boolean newEnabled) {
        name = newName;
        enabled = newEnabled;
    }

    /**
     * The name of the flag.
     */
    public String getName() {
        return name;
    }

    /**
     * The name of the flag.
     */
    public void setName(String newName) {
        name = newName;
    }

    /**
     * The status value of the flag.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The status value of the flag.
     */
    public void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling super.clone, so this succeeds without the class
        // implementing Cloneable.
        return new NameFlag(name, enabled);
    }
}
