package JalraTor;

/**
 * Plain holder of schema option values; all fields start as null or false.
 */
public class SchemaOptions extends ElementBase
{
	private byte[] data = null;
	private String name = null;
	private String path = null;
	private boolean enabled = false;
	private String title = null;
	private String prefix = null;
	private String suffix = null;
	private String label = null;
	private String tag = null;
	private String comment = null;
	private String description = null;
	
	
	/**
	 * @return the data
	 */
	public byte[] getData()
	{
		return data;
	}

	
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	
	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	
	/**
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}

	
	/**
	 * @param path the path to set
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	
	/**
	 * @return the enabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	
	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	
	/**
	 * @return the prefix
	 */
	public String getPrefix()
	{
		return prefix;
	}

	
	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	
	/**
	 * @return the suffix
	 */
	public String getSuffix()
	{
		return suffix;
	}

	
	/**
	 * @param suffix the suffix to set
	 */
	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	
	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	
	/**
	 * @return the tag
	 */
	public String getTag()
	{
		return tag;
	}

	
	/**
	 * @param tag the tag to set
	 */
	public void setTag(String tag)
	{
		this.tag = tag;
	}

	
	/**
	 * @return the comment
	 */
	public String getComment()
	{
		return comment;
	}

	
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	
	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
}
