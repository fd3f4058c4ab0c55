package JalraTor;

/**
 * <p>
 * This class represents a set of filters. The criteria, catalog and schema filters are applied
 * with <i>AND</i> logic; an empty filter matches everything.
 */
public class FilterSet implements Cloneable {

  private TextBuffer catalogFilter = new TextBuffer();
  private TextBuffer schemaFilter = new TextBuffer();
  private TextBuffer tableFilter = new TextBuffer();
  private TextBuffer criteriaFilter = new TextBuffer();
  private TextBuffer columnFilter = new TextBuffer();
  private TextBuffer typeFilter = new TextBuffer();
  private int limit;
  private int offset;

  /**
   * <p>
   * Constructor for the <TT>FilterSet</TT> class.
   */
  public FilterSet() {
    // Resets limit and offset to 0 and empties every filter.
    this.clear();
  }

  /**
   * <p>
   * Resets all specified filter(s) that were previously set via <TT>setXxxFilter()</TT>, limit
   * etc.
   */
  public void clear() {
    this.limit = 0;
    this.offset = 0;
    this.catalogFilter.clear();
    this.schemaFilter.clear();
    this.tableFilter.clear();
    this.criteriaFilter.clear();
    this.columnFilter.clear();
    this.typeFilter.clear();
  }

  /**
   * <p>
   * Returns a boolean indicating whether the criteria, catalog and schema strings match.
   */
  boolean matches(String criteria, String catalog, String schema) {
    // An empty filter matches any value, including null.
    return (criteriaFilter.length() == 0 || criteriaFilter.matches(criteria))
        && (catalogFilter.length() == 0 || catalogFilter.matches(catalog))
        && (schemaFilter.length() == 0 || schemaFilter.matches(schema));
  }

  /**
   * <p>
   * Returns the filter specifying which catalogs to match.
   * 
   * @return The filter specifying which catalogs to match.
   * 
   * @see #setCatalogFilter(String)
   */
  public String getCatalogFilter() {
    return catalogFilter.getValue();
  }

  /**
   * <p>
   * Sets the filter specifying which catalogs to match.
   * 
   * @param catalogFilter
   *          The filter specifying which catalogs to match.
   * 
   * @see #getCatalogFilter()
   */
  public void setCatalogFilter(String catalogFilter) {
    this.catalogFilter.setValue(catalogFilter);
  }

  /**
   * <p>
   * Returns the filter specifying which schemas to match.
   * 
   * @return The filter specifying which schemas to match.
   * 
   * @see #setSchemaFilter(String)
   */
  public String getSchemaFilter() {
    return schemaFilter.getValue();
  }

  /**
   * <p>
   * Sets the filter specifying which schemas to match.
   * 
   * @param schemaFilter
   *          The filter specifying which schemas to match.
   * 
   * @see #getSchemaFilter()
   */
  public void setSchemaFilter(String schemaFilter) {
    this.schemaFilter.setValue(schemaFilter);
  }

  /**
   * <p>
   * Returns the limit.
   * 
   * @return The limit. Defaults to 0 (zero).
   * 
   * @see #setLimit(int)
   */
  public int getLimit() {
    return limit;
  }

  /**
   * <p>
   * Sets the limit.
   * 
   * @param limit
   *          The limit.
   * 
   * @see #getLimit()
   */
  public void setLimit(int limit) {
    this.limit = limit;
  }

  /**
   * <p>
   * Returns the filter specifying which table names to match.
   * 
   * @return The filter specifying which table names to match.
   * 
   * @see #setTableFilter(String)
   */
  public String getTableFilter() {
    return tableFilter.getValue();
  }

  /**
   * <p>
   * Sets the filter specifying which table names to match.
   * 
   * @param tableFilter
   *          The filter specifying which table names to match.
   * 
   * @see #getTableFilter()
   */
  public void setTableFilter(String tableFilter) {
    this.tableFilter.setValue(tableFilter);
  }

  /**
   * <p>
   * Returns the filter specifying which criteria strings to match.
   * 
   * @return The filter specifying which criteria strings to match.
   * 
   * @see #setCriteriaFilter(String)
   */
  public String getCriteriaFilter() {
    return criteriaFilter.getValue();
  }

  /**
   * <p>
   * Sets the filter specifying which criteria strings to match.
   * 
   * @param criteriaFilter
   *          The filter specifying which criteria strings to match.
   * 
   * @see #getCriteriaFilter()
   */
  public void setCriteriaFilter(String criteriaFilter) {
    this.criteriaFilter.setValue(criteriaFilter);
  }

  /**
   * <p>
   * Returns the filter specifying which column names to match.
   * 
   * @return The filter specifying which column names to match.
   * 
   * @see #setColumnFilter(String)
   */
  public String getColumnFilter() {
    return columnFilter.getValue();
  }

  /**
   * <p>
   * Sets the filter specifying which column names to match.
   * 
   * @param filter
   *          The filter specifying which column names to match.
   * 
   * @see #getColumnFilter()
   */
  public void setColumnFilter(String filter) {
    this.columnFilter.setValue(filter);
  }

  /**
   * <p>
   * Returns the filter specifying which object types to match.
   * 
   * @return The filter specifying which object types names to match.
   * 
   * @see #setTypeFilter(String)
   */
  public String getTypeFilter() {
    return typeFilter.getValue();
  }

  /**
   * <p>
   * Sets the filter specifying which object types to match.
   * 
   * @param typeFilter
   *          The filter specifying which object types to match.
   * 
   * @see #getTypeFilter()
   */
  public void setTypeFilter(String typeFilter) {
    this.typeFilter.setValue(typeFilter);
  }

  /**
   * <p>
   * Returns the offset.
   * 
   * @return The offset. Defaults to 0 (zero).
   * 
   * @see #setOffset(int)
   */
  public int getOffset() {
    return offset;
  }

  /**
   * <p>
   * Sets the offset.
   * 
   * @param offset
   *          The offset.
   * 
   * @see #getOffset()
   */
  public void setOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy: the clone shares its TextBuffer objects with this instance, so a setter called
    // on one changes the other.
    return super.clone();
  }
}
