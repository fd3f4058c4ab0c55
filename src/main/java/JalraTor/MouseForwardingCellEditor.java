/*
 * Acts as a Swing table cell editor that never supplies an editor component or a value. Its work
 * is done in isCellEditable, which passes each mouse event Swing offers there to the
 * PropertyCollection handler. Listeners are kept in an EventListenerList and are notified when
 * editing stops.
 */
package JalraTor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class MouseForwardingCellEditor
    implements TableCellEditor {

  private EventListenerList listenerList;

  private PropertyCollection handler;

  public MouseForwardingCellEditor(PropertyCollection handler) {
    this.handler = handler;
    listenerList = new EventListenerList();
  }

  public Component getTableCellEditorComponent( JTable table, Object value,
      boolean isSelected, int row, int column) {
    return null;
  }

  public Object getCellEditorValue() {
    return null;
  }

  /**
   * Every event makes the cell count as editable, but only MouseEvents are forwarded to the
   * handler.
   */
  public boolean isCellEditable(EventObject anEvent) {
    if (anEvent instanceof MouseEvent) {
      handler.handleMouseEvent( (MouseEvent) anEvent);
    }
    return true;
  }

  public boolean shouldSelectCell(EventObject anEvent) {
    return true;
  }

  public boolean stopCellEditing() {
    // getListenerList returns class/listener pairs in one flat array, so the loop steps by two,
    // checks the class at i and calls the listener at i + 1.
    Object[] listeners = listenerList.getListenerList();
    // Notify the listeners that are interested in this event
    for (int i = 0; i < listeners.length; i += 2) {
      if (listeners[i] == CellEditorListener.class) {
        ( (CellEditorListener) listeners[i + 1]).editingStopped(new ChangeEvent(this));
      }
    }
    return true;
  }

  public void cancelCellEditing() {
  }

  public void addCellEditorListener(CellEditorListener l) {
    listenerList.add(CellEditorListener.class, l);
  }

  public void removeCellEditorListener(CellEditorListener l) {
    listenerList.remove(CellEditorListener.class, l);
  }
}
