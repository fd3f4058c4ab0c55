package JalraTor;

/**
 * Holds descriptive information about a part.
 */
public class PartInfo implements Cloneable
{
	private TextBuffer name = new TextBuffer();
	private TextBuffer schema = new TextBuffer();
	private TextBuffer catalog = new TextBuffer();
	private TextBuffer table = new TextBuffer();
	private TextBuffer remarks = new TextBuffer();
	private int dataType;
	private long length;

	/**
	 * Returns the name of a part.
	 * 
	 * @return the name of the part.
	 */
	public String getName()
	{
		return this.name.getText();
	}

	/**
	 * Returns the name of object schema.
	 * 
	 * @return the name of object schema.
	 */
	public String getSchema()
	{
		return this.schema.getText();
	}

	/**
	 * Returns the name of object catalog.
	 * 
	 * @return the name of object catalog.
	 */
	public String getCatalog()
	{
		return this.catalog.getText();
	}

	/**
	 * Returns the name of the table.
	 * 
	 * @return the name of table.
	 */
	public String getTable()
	{
		return this.table.getText();
	}

	/**
	 * Returns the remarks.
	 * 
	 * @return the remarks.
	 */
	public String getRemarks()
	{
		return this.remarks.getText();
	}

	/**
	 * Returns the data type of a part.
	 * 
	 * @return the data type of a part.
	 */
	public int getDataType()
	{
		return dataType;
	}

	/**
	 * Returns the length of a part.
	 * 
	 * @return the length of a part.
	 */
	public long getLength()
	{
		return length;
	}

	/**
	 * Sets the name of a part.
	 * 
	 * @param name
	 *            The name of the part.
	 */
	public void setName(String name)
	{
		this.name.setText(name);
	}

	/**
	 * Sets the schema of object.
	 * 
	 * @param schema
	 *            The name of the schema.
	 */
	public void setSchema(String schema)
	{
		this.schema.setText(schema);
	}

	/**
	 * Sets the catalog of object.
	 * 
	 * @param catalog
	 *            The name of the catalog.
	 */
	public void setCatalog(String catalog)
	{
		this.catalog.setText(catalog);
	}

	/**
	 * Sets the name of the table.
	 * 
	 * @param table
	 *            The name of the table.
	 */
	public void setTable(String table)
	{
		this.table.setText(table);
	}

	/**
	 * Sets the remarks.
	 * 
	 * @param remarks
	 *            the remarks.
	 */
	public void setRemarks(String remarks)
	{
		this.remarks.setText(remarks);
	}

	/**
	 * Sets the data type of the object.
	 * 
	 * @param dataType
	 *            The data type of the object.
	 */
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * Sets the length of a part.
	 * 
	 * @param length
	 *            The length of a part.
	 */
	public void setLength(long length)
	{
		this.length = length;
	}

	/**
	 * This is a shallow clone, so a copy shares the TextBuffer fields with the original and
	 * setters on one change both.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
