package JalraTor;

/**
 * A property with namespace, name, priority, value, type and description.
 */
public class DavProperty extends ElementBase
{

	private String name;
	private int priority;
	private String value;
	private String type;
	private String namespace;
	private String description;

	public DavProperty()
	{
		// Defaults to the DAV: namespace with empty name, value, type and description and priority
		// 0.
		this("DAV:", "", 0, "", "", "");
	}

	public DavProperty(String name)
	{
		this("DAV:", name, 0, "", "", "");
	}

	/**
	 * Stores all fields as given, with no checks on null.
	 */
	public DavProperty(String ns, String name, int priority, String value, String type, String description)
	{
		super();
		this.namespace = ns;
		this.name = name;
		this.priority = priority;
		this.value = value;
		this.type = type;
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public String getName()
	{
		return name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getValue()
	{
		return value;
	}

	public String getType()
	{
		return type;
	}

	/*
     * @param description
     *            the description to set
     */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/*
     * @param name
     *            the name to set
     */
	public void setName(String name)
	{
		this.name = name;
	}

	/*
     * @param namespace
     *            the namespace to set
     */
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	/*
     * @param priority
     *            the priority to set
     */
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/*
     * @param value
     *            the value to set
     */
	public void setValue(String value)
	{
		this.value = value;
	}

	/*
     * @param type
     *            the type to set
     */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Shallow copy; fields are strings or primitives, so the copy's fields can be reassigned
	 * independently.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
