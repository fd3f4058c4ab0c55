/*
 * Chain node with a public name, an empty prefix and node type 2, whose attribute list comes from
 * its first child.
 */
package JalraTor;

class NamedColumn extends LinkedChain
{
	public String name = "";

	public NamedColumn(String name)
	{
		super();
		this.name = name;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public String getPrefix()
	{
		return "";
	}

	@Override
	public int getNodeType()
	{
		return 2;
	}

	@Override
	public Segment getAttributeList()
	{
		// A first child of another type raises ClassCastException; with no child the result is
		// null.
		MetadataWrapper wrapper = (MetadataWrapper)this.getFirstChild();
		return (wrapper != null) ? wrapper.getAttributes() : null;
	}
}
