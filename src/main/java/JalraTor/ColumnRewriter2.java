/*
 * Rewrites SQL columns as a statement is walked. ROW_NUMBER windows become a plain row-number
 * column, DATABASE, SCHEMA and MYSQL_SYSTEM_VARIABLE get the database name as an extra argument,
 * and other columns go through a fixed list of function rewriters. The rewritten column is then
 * passed to the base modifier, except in the ROW_NUMBER and database-name cases, which return
 * directly. modifyExpression first rewrites formula arguments recursively, so nested calls are
 * handled too.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;

/**
 * This class traverses through each column and rewrites ROW_NUMBER, DATABASE, SCHEMA,
 * MYSQL_SYSTEM_VARIABLE and the functions handled by the registered rewriters.
 */
final class ColumnRewriter2 extends SqlModifier {
  /**
   * Checked in insertion order, and only the first rewriter that accepts a column applies, so
   * reordering entries changes which rewrite wins.
   */
  private final ArrayList<ColumnResolver2> functionRewriters = new ArrayList<ColumnResolver2>();
  /**
   * Appended as a string argument to DATABASE, SCHEMA and MYSQL_SYSTEM_VARIABLE calls.
   */
  private final String databaseName;

  public ColumnRewriter2(String dbName){
    
    this.databaseName = dbName;

    functionRewriters.add(new TruncateRewriter());
    functionRewriters.add(new PositionToLocateRule());
    functionRewriters.add(new NowColumnRewriter());
    functionRewriters.add(new UtcTimestampFunctionRewriter());
    functionRewriters.add(new UtcDateColumnResolver());
    functionRewriters.add(new UtcTimeFunctionRewriter());
    functionRewriters.add(new IsNullFunctionRewriter());
    functionRewriters.add(new DateAddFunctionRewriter());
    functionRewriters.add(new DateSubFunctionRewriter());
    functionRewriters.add(new StrToDateRewriter());
    functionRewriters.add(new CurrentTimeRewriter());
    functionRewriters.add(new IfNullFunctionHandler());
    functionRewriters.add(new NullIfFunction());
    functionRewriters.add(new LengthToOctetLengthRewriter());
    functionRewriters.add(new ExtractFunction());
    functionRewriters.add(new ConvertFunctionRewriter());
    functionRewriters.add(new TimestampCastRule());
    functionRewriters.add(new MicrosecondColumnRewriter());
    functionRewriters.add(new TimestampAddConverter());
    functionRewriters.add(new TimestampDiffFunctionRewriter());
    functionRewriters.add(new UpperCaseRewriter());

  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
    if(column instanceof SqlFormulaColumn){    
      if(clause == CLAUSE_TYPE.COLUMNS && StringUtils3.equalsIgnoreCase("ROW_NUMBER", column.getColumnName())){
        SqlFormulaColumn fcol = (SqlFormulaColumn)column;
        // Without an OVER clause, ROW_NUMBER is left as written.
        if(fcol.getOverClause() == null){
          return column;
        }
        SqlOverClause overClause = fcol.getOverClause();

        // Only an OVER with no PARTITION BY and no frame is rewritten, because then one running
        // count over the whole result gives the numbering; its ORDER BY is appended to the
        // statement's own, so rows come back in that order.
        if((overClause.getPartitionClause() == null || overClause.getPartitionClause().size() == 0) 
          && overClause.getFrameClause() == null){
          if(overClause.getOrderClause() != null){
            if(statement instanceof SqlSelectStatement){
              SqlCollection newOrderBy = ((SqlSelectStatement)statement).getOrderBy();
              newOrderBy.addAll(overClause.getOrderClause());
              ((SqlSelectStatement)statement).setOrderBy(newOrderBy);
            }
          }

          // The replacement keeps the user's alias, or otherwise uses ROW_NUMBER as the visible
          // name, so the result column's name does not change.
          if(fcol.hasAlias()){
            return new SqlFormulaColumn("_ROW_NUMBER_", fcol.getAlias(), new SqlCollection<SqlExpression>(), null);  
          }
          
          return new SqlFormulaColumn("_ROW_NUMBER_", "ROW_NUMBER", new SqlCollection<SqlExpression>(), null);
        }
      }
    }

    if(column instanceof SqlFormulaColumn 
      && (clause == CLAUSE_TYPE.CRITERIA || clause == CLAUSE_TYPE.COLUMNS ) 
    ){
      SqlFormulaColumn col = (SqlFormulaColumn)column;
      if(StringUtils3.equalsIgnoreCase("DATABASE", col.getColumnName()) 
        || StringUtils3.equalsIgnoreCase("SCHEMA", col.getColumnName())
        || StringUtils3.equalsIgnoreCase("MYSQL_SYSTEM_VARIABLE", col.getColumnName())
      ){
        // A clone is changed, so the original column's parameter list stays untouched.
        SqlFormulaColumn newCol = (SqlFormulaColumn)col.clone();
        newCol.getParameters().add(new SqlValueExpression(SqlValueType.STRING,databaseName));
        return newCol;
      }
    }


    //Modify any system function and rewrite certain calculations
    for(ColumnResolver2 resolver : functionRewriters){
      if(resolver.isResolvable(column)){
        column = (SqlColumn)resolver.resolveExpression(column);
        break;
      }
    }

    // Columns that no rewriter accepts reach the base modifier unchanged.
    return super.modifyColumn(column);
  }

  @Override
  protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
    if (expression instanceof SqlFormulaColumn) {
      SqlFormulaColumn column = (SqlFormulaColumn)expression;
      // Each argument is replaced in place, depth first, so a function nested inside another's
      // argument list is rewritten before the outer call is passed on.
      for (int i = 0; i < column.getParameters().size(); i++) {
        SqlExpression replacement = modifyExpression(column.getParameters().get(i));
        column.getParameters().set(i, replacement);
      }
    }
    return super.modifyExpression(expression);
  }
}
