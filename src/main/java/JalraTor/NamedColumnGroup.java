/*
 * Holds a name and a list of ValueHolder2 columns. setColumns stores the given list reference
 * without copying it.
 */
package JalraTor;

import java.util.List;

/**
 * A named list of columns.
 *
 */
class NamedColumnGroup {

  private String name;
  private List<ValueHolder2> columns;

  public List<ValueHolder2> getColumns() {
    return columns;
  }

  public void setColumns(List<ValueHolder2> columns) {
    this.columns = columns;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
