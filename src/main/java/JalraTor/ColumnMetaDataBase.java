/*
 * Statement handler base that supplies column metadata: when no columns were given, execute
 * derives them from the parsed SELECT, typing every selected column as VARCHAR with size 2000 and
 * tagging it with the source table's catalog, schema and name. The setters only store values in
 * inherited fields, and close does nothing.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

import java.sql.Types;

abstract class ColumnMetaDataBase extends AbstractStatementHandler
{

  protected ColumnMetaDataBase (
    CatalogList catalogList,
    ColumnInfo [] columns
    ) {
    super (catalogList, columns);
  }

  /**
   * The data providers the table lists.
   */
  protected CatalogList getCatalogList () {
    return connectionParams;
  }

  @Override
  public void execute () {
    // Existing non-empty columns are kept, and without a parsed SELECT there is nothing to derive
    // from, so both cases return before building anything.
    if ((((columns != null && columns.length != 0)) || parser.getSelect () == null)) {
      return;
    } else {
      columns = buildColumnInfos (parser.getSelect ().getColumns (), parser.getSelect ().getTable ());
    }
  }

  private MetaInfo [] buildColumnInfos (SqlCollection<SqlColumn> columns, SqlTable table) {
    MetaInfo [] metaInfos = new MetaInfo[columns.size ()];

    for (int i = 0; i < columns.size (); i++) {
      SqlColumn column = columns.get (i);
      // Each entry takes its ordinal from the loop index, so a two-column select yields ordinals 0
      // and 1, with the column alias passed alongside its name.
      metaInfos[i] = new MetaInfo (i, table.getCatalog (), table.getSchema (),
        table.getName (), null, column.getColumnName (), column.getAlias (), Types.VARCHAR, 0, 2000, 0, 0,
        false, false, false, true, true, false, false, null, null, null);
    }
    return metaInfos;
  }

  @Override
  public void setTableAlias (String rule) {
    tableAlias = rule;
  }

  @Override
  public void setSchemaName (String value) {
    schemaName = value;
  }

  @Override
  public void setRowHandler (TraceLogger2 mutator) {
    rowHandler = mutator;
  }

  @Override
  public void setQueryText (String query) {
    queryText = query;
  }

  @Override
  public void close () throws Exception {
  }
}
