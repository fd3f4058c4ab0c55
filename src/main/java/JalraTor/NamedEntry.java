package JalraTor;

/**
 * NamedEntry holds a name together with its owner.
 */
public class NamedEntry extends ElementBase {

	public String name = "";
	public Session owner = null;
	public int position = 0;


	/**
	 * The position field is not set here and keeps its default of 0.
	 */
	public NamedEntry(String name, Session parent) {
		this.name = name;
		this.owner = parent;
	}


	/**
	 * The copy shares the same owner and resets position to 0.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new NamedEntry(name, owner);
	}

}
