/*
 * Adapts a SessionListener to the RowKey attribute interface. Reads come from
 * source.listTables(name), writes go to source.resolveName, and attribute names are the source's
 * table types filtered by a wildcard pattern. Callers pass 1-based value indexes, which are turned
 * into 0-based ones before valueAt. Some operations throw for unsupported use, some do nothing,
 * and the setters that declare no exception swallow ConnectorException.
 */
package JalraTor;

import java.util.HashMap;
import java.util.Vector;

public class ItemAttributes extends RowKey
{
	SessionListener source = null;
	public String name = "_dyntemp";

	public ItemAttributes(SessionListener source)
	{
		this.source = source;
		// The field's initial name is replaced here, so the error messages below name the source's
		// product.
		this.name = source.getProductName();
	}

	private Object valueAt(String name, int index) throws ConnectorException
    {
        Vector v = asVector(source.listTables(name));
        if (v == null) return null;
        // A negative index means no explicit index. With several values that is ambiguous and
        // throws; with one value or none, it falls back to the first. An index past the end yields
        // null.
        if (v.size() > 1 && index < 0)
        {
            throw new ConnectorException("rsb:item", "More than one value is available for the attribute '" + name + "'. Please be explicit by using a name of the form attrname#1.");
        }
        if (index < 0) index = 0;
        return index < v.size() ? v.get(index) : null;
    }

	public void copyFrom(RowKey src, boolean OverWrite) throws ConnectorException
	{
		throw new ConnectorException("rsb:item", "CopyFrom operation is not supported by " + this.name);
	}

	@Override
	public String getAttributeAt(String name, boolean caseInsensitive, int index) throws ConnectorException
	{
		// Callers use 1-based indexes, and 1 becomes 0 below. So getAttribute's index 1 returns
		// the first value, and index 3 on a two-value list returns null.
		if (index <= 0) throw new ConnectorException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
		index--;
		Object o = valueAt(name, index);
        if (o == null) return null;
        else return o.toString();
	}

	@Override
	public int getAttributeCount(String name, boolean caseInsensitive) throws ConnectorException
	{
		// A null list from the source counts as zero values.
		Vector v = source.listTables(name);
		return v == null ? 0 : v.size();
	}

	@Override
	public String getAttribute(String name, boolean caseInsensitive) throws ConnectorException
	{
		return getAttributeAt(name, caseInsensitive, 1);
	}

	@Override
	public Vector getValues(String name, boolean caseInsensitive)
	{
		try
        {
            return asVector(source.listTables(name));
        }
        catch (ConnectorException e)
        {
            return null;
        }
	}

	@Override
	public void setAttributeValues(String name, Vector values)
	{
		try
        {
            // Only the first value is passed on; a null or empty vector changes nothing.
            if (values != null && values.size() > 0)
                source.resolveName(name, (String) values.elementAt(0));
        }
        catch (ConnectorException e)
        {
            //ignore this
        }
	}

	@Override
	public void setAttribute(String name, String value)
	{
		try
        {
            source.resolveName(name, value);
        }
        catch (ConnectorException e)
        {
            //ignore this
        }
	}

	@Override
	public Vector getAttributeNames(String pattern, boolean caseInsensitive)
	{
		if (pattern == null) pattern = "*";
        String[] types = source.getTableTypes();
        Vector list = new Vector();
        // A null types array yields an empty list rather than null.
        for (int i = 0; types != null && i < types.length; i++)
        {
            String type = types[i];
            if (StringUtils3.matches(pattern, type))
            {
                list.add(type);
            }
        }
        return list;
	}

	@Override
	public void removeAttribute(String namePattern, String valuePattern)
    {
    }

    public void removeAttrValues(String name, String pattern)
    {
    }

    public boolean trySetAttr(String pattern, String value)
    {
        try
        {
            // Reports resolveName's success as true or false instead of throwing.
            source.resolveName(pattern, value);
            return true;
        }
        catch (ConnectorException e)
        {
            return false;
        }
    }

    @Override
    public void putAttribute(String name, String valPattern) throws ConnectorException
    {
        source.resolveName(name, valPattern);
    }

    @Override
    public void appendAttribute(String name, String value) throws ConnectorException
    {
        throw new ConnectorException("rsb:item", "appendAttr operation is not supported by " + this.name);
    }

    public String getAttrType(String name)
    {
        return null;
    }

    @Override
    public void removeAttribute(String name) throws ConnectorException
    {
        // Removal passes a null value to resolveName.
        source.resolveName(name, null);
    }

	@Override
	public HashMap asMap()
	{
		return new HashMap();
	}

	private static Vector asVector(Vector o)
    {
        return o;
    }

}
