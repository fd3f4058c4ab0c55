/*
 * Runs a USE statement by switching the catalog of a relational data access to the named database.
 * For other data access, or when changeCatalog throws MergeNotSupportedException, it only logs the
 * statement as ignored.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SqlUseStatement;

class UseStatementQuery extends BaseStatement2
{
  @Override
  protected IResultSet executeQuery3()
    throws Exception
  {
    IDataAccess dataAccess = getDataAccess();

    if ((dataAccess instanceof IRelationalDataAccess)) {
      try {
        SqlUseStatement useStatement = this.parser.getUseStatement();
        // With no USE statement in the parser, nothing changes and nothing is logged.
        if (useStatement != null) {
          ((IRelationalDataAccess)dataAccess).changeCatalog(useStatement.getDatabaseName());
        }
      }
      catch (MergeNotSupportedException ex) {
        this.provider.log(0, LogCategory.QUERY, "Query Ignored: \"{0}\". {1}", this.parser.getOriginal(), ExceptionText.getMessage(ex));
      }
    }
    else {
      this.provider.log(0, LogCategory.QUERY, "Query Ignored: \"{0}\". ", this.parser.getOriginal());
    }

    // Returns a result built with limitRows(0) whatever the catalog outcome; other exceptions
    // propagate instead.
    return new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
  }
}
