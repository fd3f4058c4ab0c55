/*
 * Resolves one SQL column reference against query results. evaluate reads the row value at the
 * column's position, which findColumnIndex finds by matching aliases in the result-set metadata on
 * the first call and then reuses. getResultDataType builds the column's type from the evaluation
 * context's metadata and stores it, unless the column is flagged unsigned and its type converts,
 * in which case a resolver-built type is returned each time without being stored.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;
import cdata.sql.UnsignedDataTypes;

class ColumnFormula extends FormulaBase
{
  protected final SqlColumn column;
  /**
   * Holds -1 until findColumnIndex finds a match; after that it is never reset.
   */
  private int columnIndex;
  /**
   * Stays null until getResultDataType reaches the stored-type path.
   */
  protected ResultDataType resultType;
  private String lowerName;

  public ColumnFormula(SqlColumn column)
  {
    this.column = column;
    this.columnIndex = -1;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception
  {
    return rs.getValue(findColumnIndex(rs.getMetadata()));
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception
  {
    if (this.resultType == null)
    {
      ColumnInfo columnInfo = context.getMetadata(this.column);
      if (columnInfo == null)
      {
        throw ErrorFactory4.create("", "The column '{0}' was not found.", 
        		new Object[] { 
        		(this.column.hasAlias()) ? this.column.getColumnName() : this.column.getAlias() });
      }

      // A missing or unparsable IsUnsigned entry counts as false, so the column keeps its reported
      // type.
      if (StringUtils3.toBoolean(columnInfo.getExtraInfo("IsUnsigned"), false))
      {
        int dataType = columnInfo.getDataType();
        int convertedType = UnsignedDataTypes.convertToUnsignedDataType(dataType);

        // The unsigned type is built with -1 size, precision and scale and is not stored, so later
        // calls repeat this lookup.
        if (convertedType != dataType)
        {
          DataTypeResolver resolver = DataTypeResolvers.DEFAULT;

          IDataConnection conn = context.getConnection();

          // A ConnectionContext connection supplies its own type resolver; any other
          // connection uses the default.
          if ((conn instanceof ConnectionContext))
          {
            resolver = ((ConnectionContext)conn).getDataTypeResolver();
          }

          return resolver.createType(convertedType, -1, -1, -1);
        }
      }

      // Size, precision and scale come straight from the metadata, and the result is reused on
      // later calls.
      this.resultType = new ResultDataType(columnInfo.getDataType(), columnInfo.getColumnSize(), columnInfo.getPrecision(), columnInfo.getScale());
    }

    return this.resultType;
  }

  public String getLowerName()
  {
    // The lower-cased name is computed once and then served from the field.
    if (this.lowerName == null) {
      this.lowerName = this.column.getColumnName().toLowerCase();
    }
    return this.lowerName;
  }

  private int findColumnIndex(ColumnInfo[] columns) throws Exception
  {
    // The search runs only while no index is stored, so later calls return the first match found,
    // whatever metadata array they pass.
    if (this.columnIndex == -1)
    {
      if (columns != null)
      {
        SqlTable table = this.column.getTable();
        String columnName = this.column.getAlias();

        for (int index = 0; index < columns.length; index++)
        {
          ColumnInfo column = columns[index];

          // A candidate is skipped when its column alias differs from this column's alias. It is
          // also skipped when the table and the candidate both carry table aliases and those
          // differ. If either table alias is null, only the column alias decides, so "t1.id"
          // matches a metadata entry with alias "id" and no table alias.
          if (((table != null) && (table.getAlias() != null) && (column.getTableAlias() != null) && (!StringUtils3.areEqual(table.getAlias(), column.getTableAlias()))) || (!StringUtils3.areEqual(columnName, column.getColumnAlias())))
          {
            continue;
          }

          // The first matching position wins, so a duplicate alias later in the array is never
          // chosen.
          this.columnIndex = index;
          break;
        }
      }

      // A null metadata array leaves the index at -1 and ends here too.
      if (this.columnIndex == -1)
      {
        throw ErrorFactory4.create("Formula", "Unable to find the '{0}' column in the ResultSet.", 
        		new Object[] { 
        		this.column.hasAlias() ? this.column.getAlias() : this.column.getColumnName() });
      }

    }

    return this.columnIndex;
  }
}
