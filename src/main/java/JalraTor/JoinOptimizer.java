package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.SqlParser;

/**
 * For a query that joins tables, qualifies each column that names no table with the table that
 * holds it, as the data access lists the tables' columns, so that the steps after it can tell
 * which side of the join a column belongs to.
 */
final class JoinOptimizer extends ParserRewriter {
  private final IDataAccess dataAccess;

  public JoinOptimizer(ParserRewriter next, IDataAccess dataAccess) {
    super(next);
    this.dataAccess = dataAccess;
  }

  @Override
  public SqlParser rewrite(SqlParser parser) {
    try {
      if (parser.getSelect().getJoins().size() > 0)
        new ColumnQualifier(this.dataAccess).modify(parser);
    } catch (Exception e) {
      if (this.logger != null)
        this.logger.log(2, this.contextName, StringUtils3.getErrorMessage(e));
    }
    if (this.next != null)
      return this.next.rewrite(parser);
    return parser;
  }
}
