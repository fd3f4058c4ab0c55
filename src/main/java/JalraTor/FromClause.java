package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlTokenizer;

final class FromClause extends SqlClause {

	private SqlCollection<String> tableRefs = new SqlCollection<String>();

	public FromClause() {

	}

	public FromClause(SqlTokenizer sqlTokenizer) throws Exception {

		super(sqlTokenizer);

		// Consume the FROM keyword:

		sqlTokenizer.EnsureNextToken("FROM");

		// Reader for the table references:

		TableRef tableRef = new TableRef(sqlTokenizer);

		// Parse each table reference and add it to the list:
		while (true) {
			// The same TableRef reader is reused; each parse yields a fresh reference from the
			// tokenizer.
			tableRef.parse();
			tableRefs.add(tableRef.getTableReference());

			// Commas separate cross-joined tables; any other lookahead ends the clause without
			// being consumed.
			if (sqlTokenizer.LookaheadToken2().equals(",")) {
				// Cross join; consume the comma and continue:
				sqlTokenizer.NextToken();
			} else
				// No more items:
				break;
		}
	}

	@Override
	public Object clone() {

		FromClause clone = new FromClause();
		// The clone shares the table list and the other fields with this clause; nothing is
		// deep-copied.
		clone.copyFrom(this);
		clone.tableRefs = tableRefs;

		return clone;
	}
}
