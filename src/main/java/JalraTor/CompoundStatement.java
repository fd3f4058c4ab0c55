/*
 * A composite query statement that also carries a fixed size. clone copies each contained
 * statement deeply, then copies this statement's own base state through copyFrom.
 */
package JalraTor;

import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

class CompoundStatement extends CompositeQueryStatement
{
  private int size;
  
  public CompoundStatement(int size)
  {
    this.size = size;
  }
  
  @Override
  public Object clone()
  {
    CompoundStatement ret = new CompoundStatement(this.size);
    
    for(SqlQueryStatement entry : this.getStatements())
    {
      ret.addStatement((SqlQueryStatement)entry.clone());
    }
    
    ret.copyFrom((SqlStatement) this);
    
    return ret;
  }

  public int getSize()
  {
    return size;
  }
}
