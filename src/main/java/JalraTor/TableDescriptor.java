/*
 * Holds a table's id, name, code and title, fixed at construction, plus settable column, key and
 * filter fields. The code doubles as the holder's value through getValue and as its string form
 * through toString.
 */
package JalraTor;

import java.util.List;

class TableDescriptor extends ValueHolder2 {
  
  private String id;
  private String name;
  private String code;
  private String title;

  /**
   * Columns and keys stay null until set, and the given lists are stored by reference.
   */
  private List<ColumnRow> columns;
  private List<ArgumentHolder> keys;
  
  private String filter;
	
	public TableDescriptor(String id, String name, String code, String title) {
	  super();
	  this.id = id;
	  this.name = name;
	  this.code = code;
	  this.title = title;
  }

	public String getId() {
    return id;
  }

	public String getName() {
    return name;
  }

	public String getCode() {
    return code;
  }

	public String getTitle() {
    return title;
  }

	public List<ColumnRow> getColumns() {
    return columns;
  }

	public void setColumns(List<ColumnRow> columns) {
    this.columns = columns;
  }

	public List<ArgumentHolder> getKeys() {
    return keys;
  }

	public void setKeys(List<ArgumentHolder> keys) {
    this.keys = keys;
  }

  @Override
  public String getValue() {
    return code;
  }

	@Override
	public String toString() {
    return code;
  }

	public String getFilter() {
    return filter;
  }

	public void setFilter(String filter) {
    this.filter = filter;
  }

}
