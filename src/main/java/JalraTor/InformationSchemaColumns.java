package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

final class InformationSchemaColumns extends ColumnMetaDataBase {
  public static final String TABLE_NAME = "COLUMNS";


  /**
   * Constructor for InformationSchemaColumns.
   * @param catalogList A <code>CatalogList</code> containing the available catalogs.
   * @param columns An array of <code>ColumnInfo</code> objects describing the result columns.
   */
  public InformationSchemaColumns(CatalogList catalogList, ColumnInfo[] columns) {
    super(catalogList, columns);
  }


  /**
   * Creates a result set containing information about the columns in the current database.
   * @return An IResultSet object
   * @throws Exception
   */
  @Override
  public cdata.sql.IResultSet getResultSet() throws Exception {
    List rows = new ArrayList();
    List tableNames = new ArrayList();
    
    // Column rows are gathered for every catalog entry; a table name filter replaces table
    // enumeration for each entry.
    for(CatalogEntry ce : this.getCatalogList().entries) {
      
      if(schemaName != null && schemaName.length() > 0) {
        
        tableNames.add(schemaName);
        
      } else {
      
        TableInfo[] tables = new TableInfo[0];
    
        try {
          // A failure for one catalog is logged, and that catalog contributes no tables instead of
          // aborting the whole query.
          tables = ce.value.getTables(null, null, null);
        } catch(Exception ex) {
          if(this.rowHandler != null)
            this.rowHandler.log(0, this.queryText, StringUtils3.getErrorMessage(ex));
        }
    
        TableInfo[] tableArray = tables;
    
        for(TableInfo table : tableArray) {
    
          tableNames.add(table.getTableName());
        }
      }
    
      for(String name : (List<String>)tableNames) {
    
        ColumnInfo[] columns = new ColumnInfo[0];
    
        try {
          columns = ce.value.getColumns(null, null, name);
        } catch(Exception ex) {
          if(this.rowHandler != null)
            this.rowHandler.log(0, this.queryText, StringUtils3.getErrorMessage(ex));
        }
    
        // Ordinal positions start again at 1 for each table.
        int i = 1;
    
        ColumnInfo[] columnArray = columns;
    
        for(ColumnInfo column : columnArray) {
    
          rows.add(buildColumnRow(ce, column, i++));
        }
      }
      
      // Cleared so one catalog's table names aren't looked up again in the next catalog.
      tableNames.clear();
    }

    return new ListResultSet2(columns, rows, nullValue);
  }


  /**
   * Packages the metadata of a column into a row.
   * @param ce The catalog entry whose schema contains the column.
   * @param column The column for which data is being retrieved.
   * @param position The ordinal position of the column.
   * @return A row containing the column's information.
   * @throws ConnectorException
   */
  private ResultRow buildColumnRow(CatalogEntry ce, ColumnInfo column, int position) throws ConnectorException {
    ResultRow columnData = RowBufferFactory.create();

    columnData.setAttribute("TABLE_CATALOG", "def");
    columnData.setAttribute("TABLE_SCHEMA", ce.name);
    columnData.setAttribute("TABLE_NAME", column.getTableName());
    columnData.setAttribute("COLUMN_NAME", column.getColumnName());
    columnData.setAttribute("ORDINAL_POSITION", "" + position);

    if(column.getIsNullable())
      columnData.setAttribute("IS_NULLABLE", "YES");
    else
      columnData.setAttribute("IS_NULLABLE", "NO");

    int dataType = column.getDataType();
    // Filled in by getDataTypeName; -1 in a slot means that precision or scale doesn't apply and
    // the column is left unset.
    int[] scaleAndPrecision = new int[2];

    columnData.setAttribute("DATA_TYPE", DataTypeMapper.getDataTypeName(dataType, scaleAndPrecision));

    int length = column.getColumnSize();

    columnData.setAttribute("CHARACTER_MAXIMUM_LENGTH", "" + length);
    // The octet length is reported as equal to the character length, with no adjustment for
    // multi-byte characters.
    columnData.setAttribute("CHARACTER_OCTET_LENGTH", "" + length);

    if(scaleAndPrecision[0] != -1)
      columnData.setAttribute("NUMERIC_PRECISION", "" + scaleAndPrecision[0]);

    if(scaleAndPrecision[1] != -1)
      columnData.setAttribute("NUMERIC_SCALE", "" + scaleAndPrecision[1]);

    columnData.setAttribute("CHARACTER_SET_NAME", "utf8");
    columnData.setAttribute("COLLATION_NAME", "utf8_general_ci");
    columnData.setAttribute("COLUMN_TYPE", DataTypeMapper.getColumnType(dataType, length, scaleAndPrecision[0], scaleAndPrecision[1]));

    // Any key column is reported as PRI.
    if(column.getIsKey())
      columnData.setAttribute("COLUMN_KEY", "PRI");
    else
      columnData.setAttribute("COLUMN_KEY", "");

    columnData.setAttribute("EXTRA", "");
    columnData.setAttribute("PRIVILEGES", "select,insert,update,references");
    columnData.setAttribute("COLUMN_COMMENT", "");

    return columnData;
  }
}
