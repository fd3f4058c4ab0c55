package JalraTor;

import cdata.sql.SqlParser;

/**
 * One step of a chain of query rewrites run before a query executes. Each step rewrites the
 * parsed query, logs rather than throws what fails, and hands the query on to the next step.
 */
abstract class ParserRewriter {
  protected final ParserRewriter next;
  protected TraceLogger2 logger;
  protected String contextName;

  protected ParserRewriter(ParserRewriter next) {
    this.next = next;
  }

  public abstract SqlParser rewrite(SqlParser parser);

  /**
   * Sets the logger of this step and of every step after it.
   */
  public void setLogger(TraceLogger2 logger) {
    for (ParserRewriter step = this; step != null; step = step.next) {
      step.logger = logger;
    }
  }

  /**
   * Sets the connection name, which the steps log under, on this step and every step after it.
   */
  public void setConnectionName(String connectionName) {
    for (ParserRewriter step = this; step != null; step = step.next) {
      step.contextName = connectionName;
    }
  }
}
