/*
 * SqlModifier that strips a suffix from table names with TypeNames.stripTableSuffix. In the
 * column-list clause it replaces literal column values with named parameters @paramN and adds each
 * one to the shared QueryParameterCollection. String values take their SQL type from the
 * connection's column metadata for the statement's table, so date and timestamp columns receive
 * date values. Names already in the collection at construction are recorded so that generated
 * names do not clash with them.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class ParameterizingModifier extends SqlModifier
{
  private ConnectionContext connection;
  private QueryParameterCollection parameters;
  /**
   * Every parameter name seen so far, both the initial ones and those generated, which uniqueName
   * consults.
   */
  private List<String> names;

  public ParameterizingModifier(ConnectionContext connection, QueryParameterCollection parameters)
  {
    this.connection = connection;
    this.parameters = parameters;
    this.names = new ArrayList();
    // A null collection leaves names empty.
    if (this.parameters != null)
      for (int i = 0; i < parameters.size(); i++)
        this.names.add(parameters.get(i).getName());
  }

  @Override
  protected SqlTable modifyTable(SqlTable table)
    throws Exception
  {
    String name = table.getName();
    if (!StringUtils3.isBlank(name))
    {
      String strippedName = TypeNames.stripTableSuffix(name);
      // Rebuilt only when stripping changed the name; otherwise the default modification from
      // SqlModifier applies.
      if (!StringUtils3.areEqual(name, strippedName))
      {
        String alias = table.getAlias();
        // An alias equal to the full name is renamed along with the table, so references through
        // it follow the stripped name; any other alias is kept.
        if (StringUtils3.areEqual(name, alias))
          alias = strippedName;
        return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), strippedName).setAlias(alias).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).build();
      }
    }
    return super.modifyTable(table);
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column)
    throws Exception
  {
    // Declared per call, so column metadata is fetched again for each string column this method
    // replaces.
    CachedColumns tableSchema = null;
    // Only general columns in the COLUMNS clause that are not already parameters are replaced;
    // everything else goes to the default handling.
    if ((this.clause == CLAUSE_TYPE.COLUMNS) && ((column instanceof SqlGeneralColumn)) && (!column.isValueParameter()))
    {
      SqlValue value = column.evaluateValue();
      SqlValueType valueType = value.getValueType();
      // A NULL literal stays inline and creates no parameter.
      if (valueType == SqlValueType.NULL)
        return column;
      // The search starts at 0 each time; with param0 and param1 already taken, it returns param2.
      String paramName = uniqueName("param", this.names, 0);
      if (column.hasAlias())
        column = new SqlGeneralColumn(column.getTable(), column.getColumnName(), column.getAlias(), new SqlValueExpression("@" + paramName));
      else
        column = new SqlGeneralColumn(column.getTable(), column.getColumnName(), new SqlValueExpression("@" + paramName));
      // Recorded at once so the next replaced column gets a different name.
      this.names.add(paramName);
      QueryParameter parameter;
      if (valueType == SqlValueType.BOOLEAN)
        parameter = new QueryParameter(paramName, 16, Boolean.valueOf(value.getValueAsBool(false)));
      else if (valueType == SqlValueType.NUMBER)
        parameter = new QueryParameter(paramName, 8, Double.valueOf(value.getValueAsDouble(0.0D)));
      else if (valueType == SqlValueType.STRING)
      {
        // VARCHAR is kept when the column is not found in the table's metadata.
        int sqlType = 12;
        if (tableSchema == null)
        {
          // Stripped the same way as in modifyTable, so metadata is looked up under the stripped
          // table name.
          String tableName = TypeNames.stripTableSuffix(this.statement.getTableName());
          tableSchema = new CachedColumns(this.connection.getColumns(null, null, tableName));
        }
        String columnName = column.getColumnName();
        if (tableSchema.hasColumn(columnName, null))
          sqlType = tableSchema.getDataType(columnName);
        // Date and timestamp values are converted, with the current time as the fallback if
        // conversion fails.
        if ((sqlType == Types.DATE) || (sqlType == Types.TIMESTAMP))
          parameter = new QueryParameter(paramName, sqlType, value.getValueAsDate(DateTimeValue.now()));
        else
          parameter = new QueryParameter(paramName, sqlType, value.getValueAsString(""));
      }
      else
        parameter = new QueryParameter(paramName, value.getOriginalValue());
      this.parameters.add(parameter);
      return column;
    }
    return super.modifyColumn(column);
  }

  private static String uniqueName(String prefix, List<String> existing, int index)
  {
    // Counts upward from index until prefix+index is not in the list.
    while (existing.contains(prefix + index))
      index++;
    return prefix + index;
  }
}
