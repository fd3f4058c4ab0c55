/*
 * Runs a batch of statements one at a time behind a single statement object. The index starts at
 * the first statement; execute runs the current one and wraps its result in a
 * MultipleResultSetWrapper that is handed this batch. advance moves to the next statement and
 * copies its parser, result set type and execution mode into this object. Once close has run, the
 * array is dropped, current returns null and isClosed reports true.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

public class BatchStatement extends BaseStatement2 {
  private BaseStatement2[] statements;
  
  private MultipleResultSetWrapper currentResult;
  
  private int index = -1;
  
  public BatchStatement(ConnectionContext connection, BaseStatement2[] statements) throws Exception {
    this.connection = connection;
    this.statements = statements;
    this.currentResult = null;
    this.index = 0;
  }
  
  /**
   * The index is raised before the bounds check. After the last statement it is parked at -2, so
   * the next call only reaches -1, fails the lower bound and returns false again; an exhausted
   * batch stays finished.
   */
  public boolean advance() {
    this.index++;
    if (this.index > -1 && this.index < this.statements.length) {
      BaseStatement2 statement = current();
      this.parser = statement.getParser();
      this.resultSetType = statement.getResultSetType();
      this.executionMode = statement.getExecutionMode();
      return true;
    } 
    this.parser = null;
    this.index = -2;
    return false;
  }
  
  /**
   * True once close has dropped the statements.
   */
  public boolean isClosed() {
    return this.statements == null;
  }

  /**
   * Returns null after close or whenever the index lies outside the array, for example -2 after
   * advance has run past the end.
   */
  public BaseStatement2 current() {
    if (this.statements == null)
      return null; 
    if (this.index < this.statements.length && this.index >= 0)
      return this.statements[this.index]; 
    return null;
  }
  
  @Override
  public IResultSet execute(QueryParameterCollection parameters) throws Exception {
    this.parameters = parameters;
    BaseStatement2 statement = current();
    // Executing a closed or exhausted batch fails here instead of running anything.
    if (statement == null)
      throw new ConnectorException("CDataStatement", ErrorFactory4.translate("No statement to execute.")); 
    IResultSet resultSet = statement.execute(this.parameters);
    this.currentResult = new MultipleResultSetWrapper(this, resultSet);
    return this.currentResult;
  }
  
  @Override
  public int getBufferSize() {
    int i = 0;
    if (this.statements != null) {
      for (BaseStatement2 statement : this.statements)
        i |= statement.getBufferSize(); 
    } 
    return i;
  }
  
  @Override
  public void close() throws Exception {
    Exception exception = null;
    if (this.statements != null) {
      for (BaseStatement2 statement : this.statements) {
        try {
          statement.close();
        } catch (Exception closeException) {
          // keep the first failure and rethrow it after all statements are closed
          if (exception == null)
            exception = closeException; 
        } 
      } 
      // Clearing the array is what makes isClosed true and current return null from now on.
      this.index = -1;
      this.statements = null;
      this.parser = null;
    } 
    if (exception != null)
      throw exception; 
  }
  
  @Override
  protected IResultSet executeQuery3() throws Exception {
    return null;
  }
}
