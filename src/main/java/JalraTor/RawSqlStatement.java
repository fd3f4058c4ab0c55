/*
 * SQL statement node carrying raw text only; accept is empty, so visitors see no parts, and clone
 * copies the text through copyFrom.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;

final class RawSqlStatement extends SqlStatement {

	private String text;

	public RawSqlStatement(String text)
			throws Exception
	{
		super(null);
		this.text = text;
	}

	private RawSqlStatement() { super(null); }

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {}

	@Override
	public Object clone() { RawSqlStatement st = new RawSqlStatement(); st.copyFrom(this); return st; }

	// copies the state of the source statement
	@Override
	protected void copyFrom(SqlStatement source)
	{
		super.copyFrom(source);
		// The cast requires the source to be a RawSqlStatement; any other type throws
		// ClassCastException.
		this.text = ((RawSqlStatement)source).text;
	}

}
