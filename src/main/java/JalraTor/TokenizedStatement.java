/*
 * Represents a statement that is left unparsed. The constructor reads every remaining token, which
 * leaves the tokenizer at end of input. accept does nothing with a visitor. clone builds an empty
 * instance and copies the base-class state into it.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTokenizer;

/**
 * 属于没有解析的语句，构造时跳过所有token
 *
 */
final class TokenizedStatement extends SqlStatement {

	public TokenizedStatement(SqlTokenizer parser, Dialect dialect) throws Exception {
		super(dialect);
		while (!parser.EOF()) {
			parser.NextToken();
		}
	}


	private TokenizedStatement() {
		super(null);
	}

	/**
	 * 不支持visitor
	 */
	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {
	}

	@Override
	public Object clone() {
		TokenizedStatement statement =new TokenizedStatement();
		statement.copyFrom(this);
		return statement;
	}

	@Override
	protected void copyFrom(SqlStatement other) {
		super.copyFrom(other);
	}
}
