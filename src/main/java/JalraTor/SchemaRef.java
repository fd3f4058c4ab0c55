package JalraTor;

import java.util.List;

/**
 * A view of the connection dialog, named by catalog, schema and view name. Its columns are loaded
 * on demand; a failed load leaves the error message in their place.
 */
class SchemaRef extends ValueHolder2 {

  private String catalog;
  private String schema;
  private String viewName;
  private List<ColumnRow> columns;
  private String error;

  public SchemaRef(String catalog, String schema, String viewName) {
    this.catalog = catalog;
    this.schema = schema;
    this.viewName = viewName;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getViewName() {
    return viewName;
  }

  public List<ColumnRow> getColumns() {
    return columns;
  }

  public void setColumns(List<ColumnRow> columns) {
    this.columns = columns;
    this.error = null;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Override
  public String getValue() {
    return viewName;
  }

  @Override
  public String toString() {
    return viewName;
  }
}
