/*
 * Exposes a cross-applied table-valued function as a result set. prepare reads this node's
 * constant arguments and builds a SELECT over a placeholder table with the supplied SQL appended.
 * It must run before fetchColumnInfo or openResultSet, because both use the query, counts and
 * parameters it stores. Each of those calls rebuilds the statement in initColumns with the current
 * argument values and runs it through a TableValuedFunctionConnection; readValue then wraps each
 * fetched column in a DoubleValue.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

public class CrossApplyTable extends AbstractMetaResultSet {

  public static String TABLE_VALUE_KEY = "CA_TABLEVALUE";
  public static String CROSS_APPLY_ERROR = "Cross apply function error";

  private String query;
  private IDataAccess dataAccess;
  private QueryParameterCollection parameters;
  private int argCount;
  private int columnCount;
  private ExtendedDataConnection connection;
  private ExecutionContext context2;

  public CrossApplyTable(String tableName, ExprNode rtObject, ExecutionContext ctx) throws Exception {
    super(tableName, rtObject);

    connection = ctx.getConnection();
    context2 = ctx;
    dataAccess = new TableValuedFunctionConnection(connection, new NullDataAccess());
  }

  /**
   * Both failure paths, an index past the end and a node that is not constant, raise the same
   * generic cross apply error.
   */
  private Value getArgument(int index) throws Exception {
    if (size() > index) {
      ExprNode node = (ExprNode) get(index);
      if (node.isConstant()) {
        return (Value) node;
      } else {
        throw new Exception(CROSS_APPLY_ERROR);
      }
    } else {
      throw new Exception(CROSS_APPLY_ERROR);
    }
  }

  private IDataStatement initColumns() throws Exception {
    // The argument values follow the column count, the column names and the argument count, so
    // with columnCount 2 the first value is at position 4.
    Condition2 cols = evaluateParent(null);
    Value[] args = new Value[argCount];
    for (int i = 0; i < argCount; i++) {
      args[i] = cols.getNodeAt(i + columnCount + 2);
    }

    SqlParser parser = SqlParser.Parse(query);
    if (args != null) {

      SqlCollection col = parser.getStatement().getTable().getCrossApply().getTableValuedFunction().getParameters();
      // The function's parameter list from the parsed query is emptied and refilled, in argument
      // order, with the evaluated values.
      col.clear();
      // add constants only
      for (int i = 0; i < args.length; i++) {
        Value value = args[i];
        Object obj = value.getValue();

        // every argument is passed as a constant value
        col.add(new SqlConstantColumn(new SqlValueExpression(new SqlValue(value.getDataType(), obj, null))));
      }
    }

    NormalizationOption opts = NormalizationOption.buildNormalizationOption(NormalizationOption.DEFAULT_NORMALIZATIONS);
    SqlParser.normalize(parser, connection, opts);

    SQLQuery sqlQ = new SQLQuery(parser, 1);

    return this.dataAccess.createStatement(sqlQ);
  }

  @Override
  protected void prepare(ExecutionContext qCtx) throws Exception {
    parameters = qCtx.getParameters();
    StringBuilder sb = new StringBuilder();
    int cnt = 0;

    // column count, followed by the column names
    int idx = cnt++;
    // Arguments are laid out as: column count N, N column names, argument count M, M values, then
    // the SQL string. With N 2 and M 1, the argument count is read at 3 and the SQL string at 5.
    columnCount = ((Integer) getArgument(idx).getValue()).intValue();
    idx = idx + (columnCount + 1);

    // argument count, followed by the argument values
    argCount = ((Integer) getArgument(idx).getValue()).intValue();
    idx = idx + (argCount + 1);

    // sql string
    String sqlString = (String) getArgument(idx).getValue();

    sb.append("SELECT ");
    for (int i = 0; i < columnCount; i++) {
      if (i > 0) {
        sb.append(",");
      }
      Value val = getArgument(i + 1);
      String col = (String) val.getValue();
      sb.append(col);
    }

    sb.append(" FROM ").append("#dummy");
    // The SQL string is appended with no separator, so any spacing comes from the string itself.
    sb.append(sqlString);

    query = sb.toString();
  }

  @Override
  protected ColumnInfo[] fetchColumnInfo() throws Exception {
    IDataStatement stmt = initColumns();
    SqlParser sqlParser = stmt.getQuery().getQuery();

    String alias = sqlParser.getStatement().getTable().getCrossApply().getAlias();
    // Metadata comes from running the statement with 2 as the last argument, while openResultSet
    // passes 0. A null result set or null metadata yields no columns.
    IResultSet rs = dataAccess.executeQuery(stmt, parameters, 2);
    if (rs == null) {
      return new ColumnInfo[0];
    }

    try {
      ColumnInfo[] metaData = rs.getMetadata();

      if (metaData == null) {
        return new ColumnInfo[0];
      }
      ColumnInfo[] result = new ColumnInfo[metaData.length];
      for (int i = 0; i < metaData.length; i++) {
        ColumnInfo info = metaData[i];
        // Each column keeps its ordinal, name and alias, and is labelled with the cross apply
        // alias, which is passed as both the second and third arguments.
        result[i] = MetaInfo.createFrom(info.getOrdinal(), alias, alias, info.getColumnName(), info.getColumnAlias(), info);
      }
      return result;
    } finally {
      rs.close();
    }
  }

  @Override
  protected IResultSet openResultSet(ValueList indexes) throws Exception {
    IDataStatement stmt = initColumns();
    // The statement is rebuilt on each open, so the current argument values are always used.
    return dataAccess.executeQuery(stmt, parameters, 0);
  }

  @Override
  protected Value readValue(IResultSet rs, int columnIndex) throws Exception {
    ColumnInfo[] cm = rs.getMetadata();
    // The column's data type is looked up on each call; it drives both the read and the type of
    // the resulting value.
    int colType = cm[columnIndex].getDataType();
    Object dataObject = rs.getValue(columnIndex, colType);
    return new DoubleValue(dataObject, colType, context2.useRsbTime());
  }
}
