/*
 * A Swing table model that shows a list of ProcedureParam rows in two columns, the qualified name
 * and the value. Only the value column is editable. Edits are passed to setResolvedValue on the
 * row object. The list is kept by reference rather than copied, so row count and contents follow
 * whatever the caller's list holds.
 */
package JalraTor;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

class RowTableModel extends AbstractTableModel {

  private final ArrayList<ProcedureParam> rows;
  private final String[] columnNames;

  public RowTableModel(ArrayList<ProcedureParam> rows) {
    super();
    columnNames = new String[]{ "11", "111"};
    this.rows = rows;
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  @Override
  public Object getValueAt(int row, int column) {
    ProcedureParam o = rows.get(row);
    if (column == 0) {
      return o.getQualifiedName();
    } else if (column == 1) {
      return o.getValue();
    }
    return null;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex == 1;
  }

  @Override
  public void setValueAt(Object aValue, int row, int column) {
    if (column == 1) {
      rows.get(row).setResolvedValue(aValue);
    }
  }

  public Object getRow(int index) {
    return rows.get(index);
  }
}
