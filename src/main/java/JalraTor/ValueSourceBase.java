/*
 * Abstract base for named value sources tied to an ExtendedDataConnection, with a settable
 * position; subclasses supply the name, value expression and default expression.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;

/** Base helper class for extended value sources. */
abstract class ValueSourceBase implements Cloneable
{
	protected ExtendedDataConnection source;
	protected int position;

	protected ValueSourceBase(ExtendedDataConnection source)
	{
		super();
		this.source = source;
	}

	protected void setPosition(int position)
	{
		this.position = position;
	}

	/**
	 * Shallow Object.clone: the copy shares the connection reference and keeps the position.
	 */
	@Override
	protected ValueSourceBase clone() throws CloneNotSupportedException
	{
		return (ValueSourceBase)super.clone();
	}

	public abstract String getName();

	public abstract SqlValueExpression getValueExpression();

	public abstract SqlValueExpression getDefaultExpression();
}
