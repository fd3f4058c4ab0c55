package JalraTor;

import cdata.sql.SqlQueryStatement;
import java.util.Iterator;

class CompoundQueryStatement extends CompositeQueryStatement {
  public CompoundQueryStatement() {
    super();
  }

  public Object clone() {
    CompoundQueryStatement root = new CompoundQueryStatement();
    Iterator iter = getStatements().iterator();
    while (iter.hasNext()) {
      SqlQueryStatement stmt0 = (SqlQueryStatement) ((SqlQueryStatement) iter.next()).clone();
      root.addStatement(stmt0);
    }
    // The clone holds deep copies of every child statement followed by this original instance
    // itself, which is appended last and not copied.
    root.addStatement(this);
    return root;
  }
}
