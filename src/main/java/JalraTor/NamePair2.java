/*
 * Holds a name and an alias, each in its own TextBuffer and accessed as strings. clone is Object's
 * shallow copy, so a clone shares both buffers with the original.
 */
package JalraTor;

public class NamePair2 implements Cloneable
{
	private TextBuffer name;
	private TextBuffer alias;

	public NamePair2()
	{
		name = new TextBuffer();
		alias = new TextBuffer();
	}

	public String getName()
	{
		return name.getValue();
	}

	public void setName(String value)
	{
		this.name.setValue(value);
	}

	public String getAlias()
	{
		return alias.getValue();
	}

	public void setAlias(String value)
	{
		this.alias.setValue(value);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
