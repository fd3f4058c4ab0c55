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
    // The clone holds deep copies of every child statement; the rest of the state comes from
    // copyFrom.
    root.copyFrom(this);
    return root;
  }
}
