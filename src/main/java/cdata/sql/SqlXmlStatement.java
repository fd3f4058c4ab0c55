package cdata.sql;

/**
 * An XML document, such as an updategram, sent as a statement.
 */
public class SqlXmlStatement extends SqlStatement
{
	private final String xmlString;

	public SqlXmlStatement(String xmlString, Dialect dialect)
	{
		super(dialect);
		this.xmlString = xmlString;
	}

	public String getXmlString()
	{
		return xmlString;
	}
}
